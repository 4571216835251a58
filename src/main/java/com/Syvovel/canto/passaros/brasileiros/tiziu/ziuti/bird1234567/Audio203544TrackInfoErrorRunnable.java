/*
 * Failure path of an Audio203544 track-info request: run closes the getting-track-info dialog and
 * shows a long toast saying the track info could not be fetched.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.widget.Toast;

final class Audio203544TrackInfoErrorRunnable implements Runnable {
    final Audio203544 audio;

    Audio203544TrackInfoErrorRunnable( final Audio203544 audio ) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog( Audio203544.DIALOG_GETTING_TRACK_INFO );
        Toast.makeText( this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
