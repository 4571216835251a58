package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
  TrackInfoErrorRunnable(Audio203533 activity) {
    this.activity = activity;
  }
  
  @Override
  public final void run() {
	// Only removes dialog 3 and shows a toast. The refresh spinner and track info state are left
	// as they are.
	this.activity.removeDialog(3);
	Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
  
  final Audio203533 activity;
}
