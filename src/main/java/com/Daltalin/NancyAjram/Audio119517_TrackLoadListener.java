package com.Daltalin.NancyAjram;

final class Audio119517_TrackLoadListener
  implements TrackInfoLoader.AudioLoadListener
{
  final Audio119517 owner;
  final AudioItem item;

  Audio119517_TrackLoadListener(Audio119517 paramAudio119517, AudioItem paramAudioItem)
  {
    this.owner = paramAudio119517;
    this.item = paramAudioItem;
  }

  @Override
  public final void onLoaded(TrackInfo paramTrackInfo)
  {
    Audio119517.showTrackInfo(this.owner, this.item, paramTrackInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    switch (paramInt)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.owner.trackInfoError = paramString;
  }
}
