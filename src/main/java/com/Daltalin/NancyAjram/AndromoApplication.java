/*
 * Prepares process-wide state before any activity runs. attachBaseContext installs multidex
 * support. onCreate keeps the a.a instance, stores the resources and application context in static
 * fields, reads the startup holder instances and calls AppSetup.init.
 */
package com.Daltalin.NancyAjram;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

public class AndromoApplication extends AirBopApplication {
    private static Context s_context;
    private static Resources s_resources;
    private a s_bus;

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // This runs in attachBaseContext, before onCreate, so classes in secondary dex files can
        // be loaded from then on.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.s_bus = a.a;
        AndromoApplication.s_resources = this.getResources();
        AndromoApplication.s_context = this.getApplicationContext();
        // Touch the singletons so that they are created at startup
        StartupManager manager1 = StartupManager.Holder.INSTANCE;
        StartupManager manager2 = StartupManager.Holder.INSTANCE;
        StartupManager manager3 = StartupManager.Holder.INSTANCE;
        StartupManager manager4 = StartupManager.Holder.INSTANCE;
        // The static context and resources are already assigned when this runs.
        AppSetup.init(this);
        StartupRegistry registry1 = StartupRegistry.Holder.INSTANCE;
        StartupRegistry registry2 = StartupRegistry.Holder.INSTANCE;
    }
}
