/*
 * Shows the parent's track info dialog for an item using only the item's title and description,
 * with artist, album, year and shoutcast left blank and the scroll position reset to 0. Before
 * that it closes the getting-info dialog and the refresh progress. It also clears the parent's
 * pending request fields, and it sets showingTrackInfo before showDialog is called.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class ShowTrackInfoTask implements Runnable {

	//========================
	//      Constructors
	//========================
	
	ShowTrackInfoTask(Audio203522 parent, AudioItem item) {
		this.parent = parent;
		this.item = item;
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
		parent.hideRefreshProgress();
		// The track info request is cleared before the fields are filled. TrackInfoReadyListener
		// does this after.
		parent.trackInfoTask = null;
		parent.trackInfoItem = null;

		parent.trackInfoTitle = item.title;
		parent.trackInfoArtist = "";
		parent.trackInfoAlbum = "";
		parent.trackInfoYear = "";
		parent.trackInfoShoutcast = "";
		parent.trackInfoDescription = item.description;
		parent.trackInfoScrollY = 0;
				
		parent.showingTrackInfo = true;
		parent.showDialog(Audio203522.DIALOGID_TRACK_INFO);
	}
	
	
	//========================
	//      Fields
	//========================
	
	final Audio203522 parent;
	final AudioItem item;

}
