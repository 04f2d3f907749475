/*
 * The failure callback of the three that Audio119509.showTrackInfo hands to readTags. Unlike the
 * other two, it leaves the info fields and trackInfoAvailable as they were.
 */
package com.Daltalin.NancyAjram;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports the failure with a toast.
 */
final class Audio119509_TrackInfoErrorRunnable implements Runnable {
    final Audio119509 activity;

    Audio119509_TrackInfoErrorRunnable(Audio119509 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
