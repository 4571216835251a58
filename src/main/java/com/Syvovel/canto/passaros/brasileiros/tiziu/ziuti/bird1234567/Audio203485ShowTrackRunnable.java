/*
 * Clears the pending track-info task and item on Audio203485, then shows dialog 2 with only the
 * item's own title and description, blanking the album, artist, year and shoutcast fields.
 */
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
		audio.stopRefreshAnimation();
		audio.trackInfoTask = null;
		audio.gettingTrackInfoItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoAlbum = "";
		audio.trackInfoArtist = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Scroll position restarts at zero for the newly shown text.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
