package com.Daltalin.NancyAjram;

import android.content.Context;
import android.content.pm.PackageManager;

final class AppInfo {
    private AppInfo() {
    }

    /**
     * The manifest's versionName, or "" when the package can't be read.
     */
    static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
