/*
 * Passes TrackLoader results to Audio203485: a successful load shows the stored item's track info,
 * error types -1 and -3 save their message in lastBadHtml, and other types are ignored.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203485LoadListener implements TrackLoader.LoadListener {
	final AudioItem item;
	final Audio203485 audio;

	Audio203485LoadListener(final Audio203485 audio, final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(final TrackInfo2 trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(final String msg, final int type) {
		switch (type) {
		case -1:
		case -3:
			audio.lastBadHtml = msg;
			break;
		default:
			break;
		}
	}

}
