package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	
	final Audio203508 owner;
	
	TrackInfoFailedRunnable(final Audio203508 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed first so it does not stay open behind the failure message.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
