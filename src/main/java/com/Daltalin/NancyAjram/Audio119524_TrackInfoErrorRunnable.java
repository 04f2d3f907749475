package com.Daltalin.NancyAjram;

import android.widget.Toast;

final class Audio119524_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio119524 owner;

  Audio119524_TrackInfoErrorRunnable(Audio119524 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is dismissed before the toast; duration 1 is the long one.
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
