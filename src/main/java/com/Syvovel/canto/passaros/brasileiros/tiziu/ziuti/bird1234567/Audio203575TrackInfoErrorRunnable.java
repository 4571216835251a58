/*
 * Removes the owner's dialog with id 3 and shows a long toast about failing to get track info. No
 * owner fields change.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.widget.Toast;

final class Audio203575TrackInfoErrorRunnable implements Runnable {

    final Audio203575 owner;

    Audio203575TrackInfoErrorRunnable(Audio203575 context) {
        owner = context;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }

}
