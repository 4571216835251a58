package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203485ShowTrackRunnable implements Runnable {
	final AudioItem item;
	final Audio203485 audio;
	
	Audio203485ShowTrackRunnable(final Audio203485 audio, final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetPlayer();
		audio.buildMediaPlayerView();
		audio.infoTitle = item.title;
		audio.infoAlbum = "";
		audio.infoArtist = "";
		audio.infoYear = "";
		audio.infoComment = "";
		audio.infoDescription = item.description;
		audio.showMetadata();
		audio.trackInfoReady = true;
		audio.showDialog(2);
	}
}
