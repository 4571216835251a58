package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203485TrackInfoListener implements TrackInfoListener {
	final AudioItem item;
	final Audio203485 audio;
	
	Audio203485TrackInfoListener(final Audio203485 audio, final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}
	
	/**
	 * Dialog 3 is removed and the refresh spinner stopped before the new track's information is shown.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.stopRefreshAnimation();
		audio.trackInfoTitle = item.title;
		// When there is no track info, the album, artist and year fields are cleared so that
		// values from the previous track do not linger.
		if (trackInfo != null) {
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoAlbum = "";
			audio.trackInfoArtist = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		// The fields are filled in before showDialog reads them.
		audio.showingTrackInfo = true;
		audio.trackInfoTask = null;
		audio.gettingTrackInfoItem = null;
		audio.showDialog(2);
	}
}
