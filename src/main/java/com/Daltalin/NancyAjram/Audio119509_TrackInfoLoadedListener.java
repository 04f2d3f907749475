/*
 * Called when track metadata arrives. It closes dialog 3 and the progress indicator, copies the
 * item's title and location and the metadata's artist, album and genre into the activity's track
 * info fields, refreshes the info views, marks info as available, prepares the info dialog and
 * shows dialog 2.
 */
package com.Daltalin.NancyAjram;

final class Audio119509_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio119509 activity;
    final AudioItem item;

    Audio119509_TrackInfoLoadedListener(Audio119509 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        this.activity.removeDialog(3);
        Audio119509.dismissInfoProgress(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // Null metadata sets the artist, album and genre to empty strings, so values from an
        // earlier track are not shown.
        if (metadata != null) {
            this.activity.trackInfoArtist = metadata.artist;
            this.activity.trackInfoAlbum = metadata.album;
            this.activity.trackInfoGenre = metadata.genre;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoGenre = "";
        }

        this.activity.trackInfoExtra = "";
        this.activity.trackInfoUrl = this.item.location;
        Audio119509.refreshInfoViews(this.activity);
        this.activity.trackInfoAvailable = true;
        Audio119509.prepareInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
