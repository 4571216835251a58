/*
 * Runnable that closes the getting-track-info dialog on the held Audio203454, then shows a long
 * toast saying track info could not be obtained.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.widget.Toast;

final class Audio203454TrackInfoErrorRunnable implements Runnable {
	final Audio203454 audio;
	Audio203454TrackInfoErrorRunnable(Audio203454 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(Audio203454.GETTING_TRACK_INFO_DIALOG_ID);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
