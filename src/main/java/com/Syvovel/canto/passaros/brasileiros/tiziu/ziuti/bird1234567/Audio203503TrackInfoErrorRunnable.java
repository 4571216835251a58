/*
 * Runnable for a failed lookup: it removes the DIALOG_SHOULD_GET_INFO dialog from the Audio203503
 * activity and shows a long unable_to_get_track_info toast, opening no info dialog.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.widget.Toast;

final class Audio203503TrackInfoErrorRunnable implements Runnable {
    final Audio203503 outer;

    Audio203503TrackInfoErrorRunnable(Audio203503 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(Audio203503.DIALOG_SHOULD_GET_INFO);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
