/*
 * Shows an AudioItem's details without fetched metadata: it closes dialog 3, stops the refresh
 * animation, clears the pending lookup, fills title and description from the item, blanks the
 * other fields, and opens dialog 2.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class ShowTrackRunnable implements Runnable {

	ShowTrackRunnable(Audio203443 audio,AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.stopRefreshAnimation();
		audio.trackInfoTask = null;
		audio.pendingTrack = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
	final Audio203443 audio;
	final AudioItem item;
}
