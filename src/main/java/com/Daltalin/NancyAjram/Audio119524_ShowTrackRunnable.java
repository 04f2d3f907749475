/*
 * Fills the owner's track info fields from the AudioItem alone, setting only title and location
 * and leaving the rest blank, then refreshes the views, marks the info ready and shows the dialog.
 */
package com.Daltalin.NancyAjram;

final class Audio119524_ShowTrackRunnable
  implements Runnable
{
  final Audio119524 owner;
  final AudioItem item;

  Audio119524_ShowTrackRunnable(Audio119524 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Audio119524.dismissInfoProgress(this.owner);
    Audio119524.prepareInfoDialog(this.owner);
    this.owner.infoTitle = this.item.title;
    this.owner.infoArtist = "";
    this.owner.infoAlbum = "";
    this.owner.infoYear = "";
    this.owner.infoComment = "";
    this.owner.infoLocation = this.item.location;
    Audio119524.refreshInfoViews(this.owner);
    this.owner.trackInfoReady = true;
    this.owner.showDialog(2);
  }
}
