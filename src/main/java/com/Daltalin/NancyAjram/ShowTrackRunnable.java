/*
 * Shows track details when only the AudioItem is known: it takes title and location from the item
 * and clears artist, album, year and comment.
 */
package com.Daltalin.NancyAjram;

final class ShowTrackRunnable implements Runnable {
    final Audio119534 activity;
    final AudioItem item;

    ShowTrackRunnable(Audio119534 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and the info progress before dialog 2 is shown, so they never show at
        // once.
        this.activity.removeDialog(3);
        Audio119534.dismissInfoProgress(this.activity);
        // Here dialog 2 is prepared before the fields are filled and before trackInfoShown is
        // set.
        Audio119534.prepareInfoDialog(this.activity);
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackComment = "";
        this.activity.trackLocation = this.item.location;
        Audio119534.applyTrackInfoFields(this.activity);
        this.activity.trackInfoShown = true;
        this.activity.showDialog(2);
    }
}
