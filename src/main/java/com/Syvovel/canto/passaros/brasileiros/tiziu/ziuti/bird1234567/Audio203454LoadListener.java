package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

/**
 * Receives the track information loaded for an audio item.
 */
final class Audio203454LoadListener implements TrackLoader.LoadListener {
	
	/** The audio. */
	final Audio203454 audio;
	
	/** The audio item. */
	final AudioItem audioItem;
	
	/**
	 * Instantiates a new load listener.
	 *
	 * @param audio the audio
	 * @param audioItem the audio item
	 */
	Audio203454LoadListener(Audio203454 audio, AudioItem audioItem) {
		this.audio = audio;
		this.audioItem = audioItem;
	}
	
	/**
	 * Called with the loaded track information.
	 *
	 * @param trackInfo the loaded track info
	 */
	@Override
	public final void onLoaded(TrackInfo2 trackInfo) {
		// Passes the loaded info on to Audio203454 for this item.
		audio.showTrackInfo(audioItem, trackInfo);
	}


	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 record the URL in lastBadHtml; every other code is ignored.
		switch (code) {
		case -3 :
		case -1 :
			// Remember the url for these error codes
			audio.lastBadHtml = url;
			break;
		default:
			break;
		}
	}
}
