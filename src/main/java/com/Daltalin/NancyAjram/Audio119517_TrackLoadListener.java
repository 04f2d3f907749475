/*
 * The per-item loader callback for Audio119517: a loaded TrackInfo goes to
 * Audio119517.showTrackInfo together with the item captured at creation, while an error only
 * records its message.
 */
package com.Daltalin.NancyAjram;

final class Audio119517_TrackLoadListener
  implements TrackInfoLoader.AudioLoadListener
{
  final Audio119517 owner;
  final AudioItem item;

  Audio119517_TrackLoadListener(Audio119517 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackInfo info)
  {
    Audio119517.showTrackInfo(this.owner, this.item, info);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Codes -3 and -1 fall through to the assignment below; every other code returns and leaves
    // trackInfoError unchanged.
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
