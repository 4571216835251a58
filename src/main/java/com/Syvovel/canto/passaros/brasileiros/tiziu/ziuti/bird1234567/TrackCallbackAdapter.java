package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class TrackCallbackAdapter implements TrackLoader.LoadListener {

	TrackCallbackAdapter(Audio203443 audio,AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String url, int errorId) {
		// Only error ids -3 and -1 keep the url in lastBadHtml. All other errors are ignored.
		switch (errorId) {
			case -3:
			case -1:
				audio.lastBadHtml = url;
				break;
			default:
				break;
		}
	}
	
	final Audio203443 audio;
	final AudioItem item;
}
