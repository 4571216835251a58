package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.widget.Toast;

final class Audio203502TrackInfoErrorRunnable
  implements Runnable
{
  final Audio203502 this$0;

  Audio203502TrackInfoErrorRunnable(Audio203502 paramAudio203502)
  {
    this.this$0 = paramAudio203502;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
