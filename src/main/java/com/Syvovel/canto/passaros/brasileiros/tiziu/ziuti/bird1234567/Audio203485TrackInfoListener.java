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
	 * Dialog 3 is removed and the player is reset before the new track's information is shown.
	 */
	@Override
	public final void onSuccess(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.resetPlayer();
		audio.infoTitle = item.title;
		// When there is no track info, the album, artist and year fields are cleared so that
		// values from the previous track do not linger.
		if (trackInfo != null) {
			audio.infoAlbum = trackInfo.album;
			audio.infoArtist = trackInfo.artist;
			audio.infoYear = trackInfo.year;
		}
		else {
			audio.infoAlbum = "";
			audio.infoArtist = "";
			audio.infoYear = "";
		}
		audio.infoComment = "";
		audio.infoDescription = item.description;
		audio.showMetadata();
		// The fields are filled in before showMetadata reads them.
		audio.trackInfoReady = true;
		audio.buildMediaPlayerView();
		audio.showDialog(2);
	}
}
