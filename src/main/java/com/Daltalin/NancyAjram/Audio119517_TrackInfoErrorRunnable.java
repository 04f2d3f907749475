/*
 * The failure callback Audio119517.showTrackInfo gives to readTags: it only closes progress dialog
 * 3 and toasts, leaving the info fields and trackInfoReady unchanged.
 */
package com.Daltalin.NancyAjram;

import android.widget.Toast;

final class Audio119517_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio119517 owner;

  Audio119517_TrackInfoErrorRunnable(Audio119517 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is dismissed before the toast.
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
