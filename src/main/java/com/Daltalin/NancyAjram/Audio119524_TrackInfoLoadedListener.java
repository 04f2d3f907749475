/*
 * Callback that fills the owner's track info fields once metadata arrives: title and location come
 * from the AudioItem, and artist, album and year come from the metadata.
 */
package com.Daltalin.NancyAjram;

final class Audio119524_TrackInfoLoadedListener
  implements TrackInfoListener
{
  final Audio119524 owner;
  final AudioItem item;

  Audio119524_TrackInfoLoadedListener(Audio119524 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackMetadata metadata)
  {
    this.owner.removeDialog(3);
    Audio119524.dismissInfoProgress(this.owner);
    this.owner.infoTitle = this.item.title;
    // Null metadata leaves artist, album and year blank; the comment field is blank in both cases.
    if (metadata != null)
    {
      this.owner.infoArtist = metadata.artist;
      this.owner.infoAlbum = metadata.album;
      this.owner.infoYear = metadata.year;
    }
    else
    {
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoYear = "";
    }
    this.owner.infoComment = "";
    this.owner.infoLocation = this.item.location;
    Audio119524.refreshInfoViews(this.owner);
    this.owner.trackInfoReady = true;
    Audio119524.prepareInfoDialog(this.owner);
    this.owner.showDialog(2);
  }
}
