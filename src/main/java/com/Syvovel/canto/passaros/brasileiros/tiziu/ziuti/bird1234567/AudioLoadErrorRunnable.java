/*
 * Removes the owner's dialog 3 and shows the unable_to_get_track_info string as a long toast; run
 * it where toasts may be shown.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.widget.Toast;

final class AudioLoadErrorRunnable implements Runnable {
   final Audio203436 owner;

   AudioLoadErrorRunnable(Audio203436 audio) {
      owner = audio;
   }

   @Override
   public final void run() {
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
