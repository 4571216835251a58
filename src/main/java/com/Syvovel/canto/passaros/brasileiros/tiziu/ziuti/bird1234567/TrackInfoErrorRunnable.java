/*
 * Runnable that removes dialog 3 on the owner and shows a long toast saying that track info could
 * not be fetched.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio203505 owner;

    TrackInfoErrorRunnable(Audio203505 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
