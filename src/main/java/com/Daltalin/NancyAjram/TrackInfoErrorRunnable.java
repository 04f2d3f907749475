/*
 * Handles a failed track-info lookup by closing dialog 3 and showing a long toast instead of the
 * info dialog.
 */
package com.Daltalin.NancyAjram;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio119534 activity;

    TrackInfoErrorRunnable(Audio119534 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
