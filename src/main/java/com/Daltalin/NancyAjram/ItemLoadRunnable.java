/*
 * Fills the owner's info fields from the item's title and description alone, blanking artist,
 * album, genre and extra, then refreshes the views, sets hasTrackInfo and shows dialog 2 after
 * clearing dialog 3 and the progress indicator.
 */
package com.Daltalin.NancyAjram;

final class ItemLoadRunnable implements Runnable {
	
	AudioItem item;
	Audio119531 owner;
	
	ItemLoadRunnable(final Audio119531 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
  	owner.removeDialog(3);
  	Audio119531.dismissInfoProgress(owner);
  	Audio119531.prepareInfoDialog(owner);
  	{
    	owner.infoTitle = item.title;
    	owner.infoArtist = "";
    	owner.infoAlbum = "";
    	owner.infoGenre = "";
    	owner.infoExtra = "";
    	owner.infoDescription = item.description;
    	Audio119531.refreshInfoViews(owner);
    	owner.hasTrackInfo = true;
  		owner.showDialog(2);
  	}
	}
}
