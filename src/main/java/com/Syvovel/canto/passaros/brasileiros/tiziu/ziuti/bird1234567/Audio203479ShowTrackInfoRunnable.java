/*
 * Shows the owner's dialog 2 for an item using only the item's title and description: it first
 * removes dialog 3 and the refresh progress, clears the pending task references, empties the
 * artist, album, year and shoutcast fields and resets the scroll to the top.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203479ShowTrackInfoRunnable implements Runnable {
	final Audio203479 owner;
	final AudioItem item;
	
	Audio203479ShowTrackInfoRunnable(Audio203479 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.hideRefreshProgress();
		owner.trackInfoTask = null;
		owner.gettingTrackInfo = null;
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
