package com.Daltalin.NancyAjram;

final class Audio119524_TrackLoadListener
  implements TrackInfoLoader.AudioLoadListener
{
  final Audio119524 owner;
  final AudioItem item;

  Audio119524_TrackLoadListener(Audio119524 paramAudio119524, AudioItem paramAudioItem)
  {
    this.owner = paramAudio119524;
    this.item = paramAudioItem;
  }

  @Override
  public final void onLoaded(TrackInfo paramTrackInfo)
  {
    Audio119524.showTrackInfo(this.owner, this.item, paramTrackInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 record the message in trackInfoError; any other code returns and
    // leaves it unchanged.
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
