package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

/**
 * Fills only the title and description from the item, leaving artist, album, genre and stream status empty.
 */
final class TrackInfoRunnable implements Runnable {
	
	// access "inner to outer" class by reference
	final Audio203437 activity;
	final AudioItem item;

	TrackInfoRunnable(Audio203437 activity_, AudioItem item_) {
		activity = activity_;
		item = item_;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);

		activity.stopRefreshAnimation();
		// The pending item is cleared here before the fields are set, whereas TrackInfoCallback
		// clears it afterwards.
		activity.pendingItem = null;
		activity.trackInfoTask = null;

		// getting the fields directly from the AudioItem
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.genre = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;

		activity.showDialog(2);
	}
}
