/*
 * Forwards loaded track info to Audio119524.showTrackInfo and records some load errors on the
 * owner.
 */
package com.Daltalin.NancyAjram;

final class Audio119524_TrackLoadListener
  implements TrackInfoLoader.AudioLoadListener
{
  final Audio119524 owner;
  final AudioItem item;

  Audio119524_TrackLoadListener(Audio119524 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackInfo info)
  {
    Audio119524.showTrackInfo(this.owner, this.item, info);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 fall through to store the message in trackInfoError; any other code is
    // ignored.
    switch (code)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.owner.trackInfoError = message;
  }
}
