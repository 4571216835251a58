package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.widget.Toast;

final class Audio203439$19
	implements Runnable
{
	final Audio203439 this$0;
	
	Audio203439$19(Audio203439 this$0)
	{
		this.this$0 = this$0;
	}
	
	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		// Closes dialog 3, then shows a toast; 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
