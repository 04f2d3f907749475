package com.Daltalin.NancyAjram;

/**
 * Process-wide singleton, created when the application starts.
 */
final class StartupManager {
    private StartupManager() {
    }

    static final class Holder {
        static final StartupManager INSTANCE = new StartupManager();
    }
}
