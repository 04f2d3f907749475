/*
 * Handles fetched track metadata for one AudioItem: after clearing dialog 3 and the progress
 * indicator, it fills the owner's info fields with artist, album and genre taken from the
 * metadata, then refreshes the views and shows dialog 2.
 */
package com.Daltalin.NancyAjram;

final class ItemTrackInfoListener implements TrackInfoListener {
	
	AudioItem item;
	Audio119531 owner;
	
	ItemTrackInfoListener(final Audio119531 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata npInfo) {
  	owner.removeDialog(3);
  	
  	Audio119531.dismissInfoProgress(owner);
  	
  	owner.infoTitle = item.title;
    // A null metadata result still shows the dialog, with artist, album and genre left blank.
    if (npInfo != null) {
	  	owner.infoArtist = npInfo.artist;
	  	owner.infoAlbum = npInfo.album;
	  	owner.infoGenre = npInfo.genre;
    }
    else {
    	owner.infoArtist = "";
    	owner.infoAlbum = "";
    	owner.infoGenre = "";
    }
  	owner.infoExtra = "";
  	owner.infoDescription = item.description;
  	Audio119531.refreshInfoViews(owner);
  	owner.hasTrackInfo = true;
  	Audio119531.prepareInfoDialog(owner);
  	owner.showDialog(2);
	}
}
