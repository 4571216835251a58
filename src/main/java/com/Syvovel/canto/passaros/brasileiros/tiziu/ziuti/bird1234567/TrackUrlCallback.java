package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

	/**
	 * Passes metadata fetch results and failed stream urls on to the activity.
	 */
	final class TrackUrlCallback implements TrackLoader.LoadListener {
		
		// access "inner to outer" class by reference
		final Audio203437 activity;
		final AudioItem item;
		
		TrackUrlCallback(Audio203437 activity_, AudioItem item_) {
			activity = activity_;
			item = item_;
		}

		@Override
		public final void onLoaded(TrackInfo2 info) {
			activity.showTrackInfo(item, info);
		}

		@Override
		public final void onError(String url, int code) {
			// Only codes -3 and -1 store the url in lastBadHtml. Every other code is ignored.
			switch (code) {
				case -3:
				case -1:
					// keep the url for the activity
					activity.lastBadHtml = url;
					break;
				default:
					break;
			}
		}

	}
