/*
 * Listener that fills the activity's track fields from fetched metadata and then shows dialog 2. A
 * null metadata gives empty artist, album and year, as ShowTrackRunnable does.
 */
package com.Daltalin.NancyAjram;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio119534 activity;
    final AudioItem item;

    TrackInfoLoadedListener(Audio119534 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        this.activity.removeDialog(3);
        Audio119534.dismissInfoProgress(this.activity);
        this.activity.trackTitle = this.item.title;
        if (metadata != null) {
            this.activity.trackArtist = metadata.artist;
            this.activity.trackAlbum = metadata.album;
            this.activity.trackYear = metadata.year;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        this.activity.trackComment = "";
        this.activity.trackLocation = this.item.location;
        Audio119534.applyTrackInfoFields(this.activity);
        this.activity.trackInfoShown = true;
        // Here, unlike ShowTrackRunnable, the dialog is prepared only after the fields are set and
        // trackInfoShown is true.
        Audio119534.prepareInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
