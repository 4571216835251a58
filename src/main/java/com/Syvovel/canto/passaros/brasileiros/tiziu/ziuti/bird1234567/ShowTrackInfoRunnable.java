/*
 * Shows the track info dialog for one AudioItem using only its title and description, empties the
 * artist, album, year and shoutcast fields, resets the scroll, and closes dialog 3 first.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class ShowTrackInfoRunnable implements Runnable {
	
	final Audio203508 owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(final Audio203508 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.hideRefreshAction();
		// The lookup is ended before the fields are filled here, while TrackInfoReadyListener
		// ends it after.
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
