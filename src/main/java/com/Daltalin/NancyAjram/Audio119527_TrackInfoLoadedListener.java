/*
 * When metadata arrives, closes dialog 3 and the info progress, fills the activity's track fields
 * from the item and the metadata, refreshes the views, prepares the dialog and opens dialog 2.
 */
package com.Daltalin.NancyAjram;

final class Audio119527_TrackInfoLoadedListener implements TrackInfoListener {

	Audio119527_TrackInfoLoadedListener(Audio119527 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata metadata)
	{
		audio.removeDialog(3);
		Audio119527.dismissInfoProgress(audio);
		audio.trackTitle = item.title;
		// With null metadata, artist, album and year are set to empty so they do not keep an
		// earlier track's values.
		if(metadata != null)
		{
			audio.trackArtist = metadata.artist;
			audio.trackAlbum = metadata.album;
			audio.trackYear = metadata.year;
		} else
		{
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackComment = "";
		audio.trackPath = item.location;
		Audio119527.refreshInfoViews(audio);
		audio.trackInfoShown = true;
		Audio119527.prepareInfoDialog(audio);
		audio.showDialog(2);
	}

	final Audio119527 audio;
	final AudioItem item;
}
