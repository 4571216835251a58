package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

/**
 * Shows the track info dialog once the track information has been retrieved.
 */
final class Audio203454TrackInfoListener implements TrackInfoListener {
	
	/** The audio. */
	final Audio203454 audio;
	
	/** The audio item. */
	final AudioItem audioItem;
	
	/**
	 * Instantiates a new track info listener.
	 *
	 * @param audio the audio
	 * @param audioItem the audio item
	 */
	Audio203454TrackInfoListener(Audio203454 audio, AudioItem audioItem) {
		this.audio = audio;
		this.audioItem = audioItem;
	}
	
	/**
	 * Called with the retrieved track information.
	 *
	 * @param trackInfo the track info, or null
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown with the fields set below.
		audio.removeDialog(Audio203454.GETTING_TRACK_INFO_DIALOG_ID);
		audio.stopRefreshAnimation();
		
		audio.trackInfoTitle = audioItem.title;
		
		// Null info leaves the metadata fields empty, not null.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		
		// This path always leaves the Shoutcast field empty.
		audio.trackInfoShoutcast = "";
		
		audio.trackInfoDescription = audioItem.description;
		
		audio.trackInfoScrollY = 0;
		
		audio.showingTrackInfo = true;
		audio.trackInfoTask = null;
		audio.trackInfoItem = null;
		
		audio.showDialog(Audio203454.TRACK_INFO_DIALOG_ID);
	}

}
