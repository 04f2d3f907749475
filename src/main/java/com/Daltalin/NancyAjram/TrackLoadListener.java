/*
 * Loader callback that passes a loaded TrackInfo to Audio119534.handleTrackInfo together with the
 * item it was requested for.
 */
package com.Daltalin.NancyAjram;

final class TrackLoadListener implements TrackInfoLoader.AudioLoadListener {
    final Audio119534 activity;
    final AudioItem item;

    TrackLoadListener(Audio119534 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo trackInfo) {
        Audio119534.handleTrackInfo(this.activity, this.item, trackInfo);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message in trackInfoMessage; every other code is ignored,
        // and nothing else is changed on error.
        switch (code) {
            case -3:
            case -1:
                this.activity.trackInfoMessage = message;
                break;
            default:
                break;
        }
    }
}
