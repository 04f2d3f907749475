package com.Daltalin.NancyAjram;

/**
 * Process-wide singleton, created when the application starts.
 */
final class StartupRegistry {
    private StartupRegistry() {
    }

    static final class Holder {
        static final StartupRegistry INSTANCE = new StartupRegistry();
    }
}
