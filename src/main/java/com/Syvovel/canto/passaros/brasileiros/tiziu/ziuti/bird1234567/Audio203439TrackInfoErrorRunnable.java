/*
 * Reports a failed track info lookup on an Audio203439 screen; it holds only the screen, since no
 * item's data is shown.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.widget.Toast;

final class Audio203439TrackInfoErrorRunnable
	implements Runnable
{
	final Audio203439 owner;
	
	Audio203439TrackInfoErrorRunnable(Audio203439 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		// Closes dialog 3, then shows a toast.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
