/*
 * Handles a failed track info request: it closes the parent's getting-info dialog and shows a long
 * toast with the unable_to_get_track_info message. It changes the UI, so it has to run on the main
 * thread.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	//========================
	//      Constructors
	//========================
	
	TrackInfoErrorTask(Audio203522 parent) {
		this.parent = parent;
	}
	
	//========================
	//      Methods
	//========================
	
	//------------------------
	// From Runnable
	//------------------------
	
	@Override
	public final void run() {
		parent.removeDialog(Audio203522.DIALOGID_GETTING_TRACK_INFO);
		Toast.makeText(parent, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	
	//========================
	//      Fields
	//========================
	
	final Audio203522 parent;

}
