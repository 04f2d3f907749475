package com.Daltalin.NancyAjram;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for code that is handed none.
 */
final class AppSetup {
    private static Context context;

    private AppSetup() {
    }

    static void init(Application application) {
        context = application.getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}
