/*
 * Forwards a loaded track's info to Audio119509.showTrackInfo together with the item, and records
 * error messages for some codes.
 */
package com.Daltalin.NancyAjram;

final class Audio119509_TrackLoadListener implements TrackInfoLoader.AudioLoadListener {
    final Audio119509 activity;
    final AudioItem item;

    Audio119509_TrackLoadListener(Audio119509 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo trackInfo) {
        Audio119509.showTrackInfo(this.activity, this.item, trackInfo);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message on the activity; any other code is ignored.
        switch (code) {
            case -3:
            case -1: {
                this.activity.lastErrorMessage = message;
                break;
            }
        }
    }
}
