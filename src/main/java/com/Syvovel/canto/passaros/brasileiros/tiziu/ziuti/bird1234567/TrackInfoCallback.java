package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

	/**
	 * Fills the activity's track fields from the loaded info, using empty strings when info is
	 * null.
	 */
	final class TrackInfoCallback implements TrackInfoListener {
		
		// access "inner to outer" class by reference
		final Audio203437 activity;
		final AudioItem item;

		TrackInfoCallback(Audio203437 activity_, AudioItem item_) {
			activity = activity_;
			item = item_;
		}

		@Override
		public final void onTrackInfoLoaded(TrackInfo info) {
			activity.removeDialog(3);

			Audio203437.clearTrackFields(activity);

			activity.trackTitle = item.title;
			if (info != null) {
				activity.artist = info.artist;
				activity.album = info.album;
				activity.genre = info.genre;
			} else {
				// no track info available
				activity.artist = "";
				activity.album = "";
				activity.genre = "";
			}

			activity.comment = "";
			activity.trackUrl = item.url;

			Audio203437.refreshTrackInfo(activity);
			// Set after the fields are refreshed and before playback is prepared and dialog 2 is
			// shown.
			activity.infoLoaded = true;

			Audio203437.prepareTrackPlayback(activity);

			activity.showDialog(2);
		}

	}
