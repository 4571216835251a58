/*
 * Runnable for a failed track info lookup: it removes dialog 3 from the Audio203498 activity and
 * shows the long unable_to_get_track_info toast, with no info dialog.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.widget.Toast;

final class Audio203498TrackInfoErrorRunnable implements Runnable {
    final Audio203498 owner;

    Audio203498TrackInfoErrorRunnable(Audio203498 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
