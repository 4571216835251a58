/*
 * Removes dialog 3 from the given Audio203485 and shows a long toast reporting that the track
 * information could not be obtained.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.widget.Toast;

final class Audio203485ErrorRunnable implements Runnable {
	final Audio203485 audio;
	Audio203485ErrorRunnable(final Audio203485 audio) {
		super();
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
