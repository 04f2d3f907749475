/*
 * A Runnable that shows the track info dialog for one item using only its title and location. It
 * clears artist, album, year and comment, refreshes the views, marks the info as shown and opens
 * dialog 2.
 */
package com.Daltalin.NancyAjram;

final class Audio119527_ShowTrackRunnable implements Runnable {

	Audio119527_ShowTrackRunnable(Audio119527 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio119527.dismissInfoProgress(audio);
		Audio119527.prepareInfoDialog(audio);
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackComment = "";
		audio.trackPath = item.location;
		Audio119527.refreshInfoViews(audio);
		audio.trackInfoShown = true;
		audio.showDialog(2);
	}

	final Audio119527 audio;
	final AudioItem item;
}
