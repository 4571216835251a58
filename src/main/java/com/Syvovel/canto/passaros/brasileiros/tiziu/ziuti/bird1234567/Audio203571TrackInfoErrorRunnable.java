/*
 * Reports a failed Audio203571 track-info request. The held activity is both the dialog owner and
 * the toast's Context, and the message is R.string.unable_to_get_track_info shown for the long
 * duration.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.widget.Toast;

final class Audio203571TrackInfoErrorRunnable
    implements Runnable
{

    /**
     * Removes dialog 3 and shows a toast.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio203571 outer;

    Audio203571TrackInfoErrorRunnable(Audio203571 context)
    {
        outer = context;
    }
}
