/*
 * Failure path of an Audio203528 track-info request: run removes the downloading-track-info
 * dialog, then shows a long toast saying the track info could not be fetched.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.widget.Toast;

final class Audio203528TrackInfoErrorRunnable implements Runnable {

	final Audio203528 outer;

    Audio203528TrackInfoErrorRunnable(Audio203528 context) {
    	outer = context;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio203528.DIALOG_DOWNLOADING_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
