package com.Daltalin.NancyAjram;

final class Audio119524_TrackInfoLoadedListener
  implements TrackInfoListener
{
  final Audio119524 owner;
  final AudioItem item;

  Audio119524_TrackInfoLoadedListener(Audio119524 paramAudio119524, AudioItem paramAudioItem)
  {
    this.owner = paramAudio119524;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackMetadata paramTrackMetadata)
  {
    // Dialog 3 is removed before dialog 2 is shown, and trackInfoReady is set first so the dialog
    // can read the info fields.
    this.owner.removeDialog(3);
    Audio119524.dismissInfoProgress(this.owner);
    this.owner.infoTitle = this.item.title;
    // Null metadata leaves artist, album and year empty rather than null; comment is always
    // cleared.
    if (paramTrackMetadata != null)
    {
      this.owner.infoArtist = paramTrackMetadata.artist;
      this.owner.infoAlbum = paramTrackMetadata.album;
      this.owner.infoYear = paramTrackMetadata.year;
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
