/*
 * Failure path of an Audio203579 track-info request: run drops dialog 3 and shows a long toast
 * saying the track info could not be fetched.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.widget.Toast;

final class Audio203579TrackInfoErrorRunnable implements Runnable {
    final Audio203579 audio;

    Audio203579TrackInfoErrorRunnable(Audio203579 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
