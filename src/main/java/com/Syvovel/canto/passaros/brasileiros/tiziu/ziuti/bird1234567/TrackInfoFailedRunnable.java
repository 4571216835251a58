/*
 * Ends a failed track-info lookup by closing dialog 3 and showing a long toast with the
 * unable_to_get_track_info string.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

	TrackInfoFailedRunnable(Audio203443 audio) {
		this.audio = audio;
	}
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Audio203443 audio;
}
