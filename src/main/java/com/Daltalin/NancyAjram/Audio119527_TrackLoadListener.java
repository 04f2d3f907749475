package com.Daltalin.NancyAjram;

/**
 * Load callback for one item; a result is passed to showTrackInfo with that item.
 */
final class Audio119527_TrackLoadListener implements TrackInfoLoader.AudioLoadListener {

	Audio119527_TrackLoadListener(Audio119527 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo result)
	{
		Audio119527.showTrackInfo(audio, item, result);
	}

	@Override
	public final void onError(String errorMessage, int code)
	{
		// Only codes -3 and -1 keep the error message; others are ignored.
		switch(code)
		{
		case -3: 
		case -1: 
			audio.lastErrorMessage = errorMessage;
			break;

		default:
			break;
		}
	}

	final Audio119527 audio;
	final AudioItem item;
}
