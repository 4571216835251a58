/*
 * Removes dialog 3 from the held activity and shows a long toast with the unable_to_get_track_info
 * string; it changes no other activity state.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {

	// access "inner to outer" class by reference
	final Audio203437 activity;
	
	TrackInfoFailureRunnable(Audio203437 activity_) {
		activity = activity_;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);

		Toast.makeText(
				activity,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG
				).show();
	}
}
