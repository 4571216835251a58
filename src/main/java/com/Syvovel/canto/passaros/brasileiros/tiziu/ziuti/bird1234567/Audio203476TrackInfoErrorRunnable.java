/*
 * On failure, removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.widget.Toast;

final class Audio203476TrackInfoErrorRunnable implements Runnable {
    final Audio203476 owner;

    Audio203476TrackInfoErrorRunnable(Audio203476 context) {
        owner = context;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
