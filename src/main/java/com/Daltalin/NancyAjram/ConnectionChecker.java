/*
 * Reports whether the active network is connected, asking the ConnectivityManager through
 * AppSetup's context; with no active network the device counts as offline.
 */
package com.Daltalin.NancyAjram;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection.
 */
final class ConnectionChecker {
    private ConnectionChecker() {
    }

    @SuppressWarnings("deprecation")
    static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) AppSetup.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
