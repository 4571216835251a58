/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, using the
 * activity as the toast's context.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.widget.Toast;

final class Audio203481TrackInfoErrorRunnable implements Runnable
{
	final Audio203481 activity;
	
	Audio203481TrackInfoErrorRunnable(Audio203481 audio203481)
	{
		activity = audio203481;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
