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
		public final void onTrackInfo(TrackInfo info) {
			activity.removeDialog(3);

			activity.stopRefreshAnimation();

			activity.trackInfoTitle = item.title;
			if (info != null) {
				activity.trackInfoArtist = info.artist;
				activity.trackInfoAlbum = info.album;
				activity.genre = info.genre;
			} else {
				// no track info available
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.genre = "";
			}

			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;

			activity.trackInfoScrollY = 0;
			// Set after the fields are refreshed and before the pending item is cleared and dialog 2
			// is shown.
			activity.showingTrackInfo = true;

			activity.pendingItem = null;
			activity.trackInfoTask = null;

			activity.showDialog(2);
		}

	}
