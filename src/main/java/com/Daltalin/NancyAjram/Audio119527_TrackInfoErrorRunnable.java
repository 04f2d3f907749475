/*
 * The failure callback Audio119527.showTrackInfo gives to readTags: it removes progress dialog 3,
 * then a long toast reports that the track info is unavailable.
 */
package com.Daltalin.NancyAjram;

import android.widget.Toast;

final class Audio119527_TrackInfoErrorRunnable implements Runnable {

	Audio119527_TrackInfoErrorRunnable(Audio119527 audio2) {
		audio = audio2;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio119527 audio;
}
