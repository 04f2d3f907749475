/*
 * One of the three callbacks Audio119509.showTrackInfo passes to readTags. It closes progress
 * dialog 3, ends the info request and drops dialog 2, then fills the info fields from the item
 * alone and shows dialog 2.
 */
package com.Daltalin.NancyAjram;

/**
 * Fallback that shows dialog 2 with only the item's title and URL, all metadata blank.
 */
final class Audio119509_ShowTrackRunnable implements Runnable {
    final Audio119509 activity;
    final AudioItem item;

    Audio119509_ShowTrackRunnable(Audio119509 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio119509.dismissInfoProgress(this.activity);
        // Removing dialog 2 before the fields change makes showDialog(2) rebuild it for this item
        // instead of reusing an earlier track's dialog.
        Audio119509.prepareInfoDialog(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoGenre = "";
        this.activity.trackInfoExtra = "";
        this.activity.trackInfoUrl = this.item.location;
        Audio119509.refreshInfoViews(this.activity);
        // hasInfo reports this flag, so it is set only once the fields hold this item.
        this.activity.trackInfoAvailable = true;
        this.activity.showDialog(2);
    }
}
