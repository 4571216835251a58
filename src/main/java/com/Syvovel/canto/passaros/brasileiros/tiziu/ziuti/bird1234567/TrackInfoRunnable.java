package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

/**
 * Fills only the title and url from the item, leaving artist, album, genre and comment empty.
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

		Audio203437.clearTrackFields(activity);
		// Playback is prepared here before the fields are set, whereas TrackInfoCallback prepares
		// it afterwards.
		Audio203437.prepareTrackPlayback(activity);

		// getting the fields directly from the AudioItem
		activity.trackTitle = item.title;
		activity.artist = "";
		activity.album = "";
		activity.genre = "";
		activity.comment = "";
		activity.trackUrl = item.url;

		Audio203437.refreshTrackInfo(activity);
		activity.infoLoaded = true;

		activity.showDialog(2);
	}
}
