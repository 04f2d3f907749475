/*
 * Fills the owner's track info fields from the AudioItem alone, setting only title and location
 * and leaving the rest blank, then refreshes the views, marks the info ready and shows the dialog.
 */
package com.Daltalin.NancyAjram;

final class Audio119517_ShowTrackRunnable
  implements Runnable
{
  final Audio119517 owner;
  final AudioItem item;

  Audio119517_ShowTrackRunnable(Audio119517 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Audio119517.dismissInfoProgress(this.owner);
    Audio119517.prepareInfoDialog(this.owner);
    this.owner.infoTitle = this.item.title;
    this.owner.infoArtist = "";
    this.owner.infoAlbum = "";
    this.owner.infoYear = "";
    this.owner.infoComment = "";
    this.owner.infoLocation = this.item.location;
    Audio119517.refreshInfoViews(this.owner);
    this.owner.trackInfoReady = true;
    this.owner.showDialog(2);
  }
}
