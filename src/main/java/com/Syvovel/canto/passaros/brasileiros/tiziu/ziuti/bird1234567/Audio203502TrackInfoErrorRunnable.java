/*
 * Runnable for a failed lookup: it removes the DIALOG_GETTING_TRACK_INFO dialog from the
 * Audio203502 activity, then shows a long unable_to_get_track_info toast instead of any info
 * dialog.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.widget.Toast;

final class Audio203502TrackInfoErrorRunnable
  implements Runnable
{
  final Audio203502 owner;

  Audio203502TrackInfoErrorRunnable(Audio203502 context)
  {
    this.owner = context;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(Audio203502.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
