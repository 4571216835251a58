package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class TrackSourceListener implements TrackLoader.LoadListener {
	final Audio203533 activity;
	final AudioItem item;
	
	TrackSourceListener(Audio203533 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(TrackInfo2 info) {
		this.activity.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String url, int code) {
		switch (code) {
		// For codes -3 and -1 the url is kept in mLastBad7Html. All other codes are ignored.
		case -3:
		case -1:
			this.activity.mLastBad7Html = url;
			break;
		default:
			break;
		}
	}
}
