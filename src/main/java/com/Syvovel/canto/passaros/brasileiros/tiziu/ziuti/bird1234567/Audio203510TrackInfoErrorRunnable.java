/*
 * Runnable for a failed lookup: it removes the DIALOG_WAIT_FOR_TRACK_INFO_ID dialog from
 * Audio203510 and shows a long unable_to_get_track_info toast, opening no info dialog.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.widget.Toast;

final class Audio203510TrackInfoErrorRunnable
  implements Runnable
{
  final Audio203510 audio;

  Audio203510TrackInfoErrorRunnable(Audio203510 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(Audio203510.DIALOG_WAIT_FOR_TRACK_INFO_ID);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
