/*
 * Handles a failed track-info lookup by removing dialog 3 and showing a long toast with the
 * unable_to_get_track_info message.
 */
package com.Daltalin.NancyAjram;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
	
	Audio119531 owner;
	
	UnableToGetInfoRunnable(final Audio119531 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
  	owner.removeDialog(3);
  	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
