/*
 * Receives track-info load results for one AudioItem and passes them to its Audio119531 owner: a
 * loaded TrackInfo goes to showTrackInfo, while only error codes -3 and -1 store their text in
 * owner.lastErrorText.
 */
package com.Daltalin.NancyAjram;

final class ItemAudioLoadListener implements TrackInfoLoader.AudioLoadListener {
	
	AudioItem item;
	Audio119531 owner;
	
	ItemAudioLoadListener(final Audio119531 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(final TrackInfo newInfo) {
		Audio119531.showTrackInfo(owner, item, newInfo);
	}
	
	@Override
	public final void onError(String errorDescriptionText, int errorCode) {
	  switch ( errorCode ) {
	    case -3:
	    case -1:
	    	owner.lastErrorText = errorDescriptionText;
	    break;
	    default:
	    break;
	  }
	}
}
