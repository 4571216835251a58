/*
 * Shows fetched TrackInfo for an AudioItem. It closes dialog 3, stops the refresh animation,
 * copies artist, album and year or blanks them when the info is null, takes title and description
 * from the item, resets the scroll, clears the pending lookup and opens dialog 2.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class TrackInfoLoadedListener implements TrackInfoListener {

	TrackInfoLoadedListener(Audio203443 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		audio.stopRefreshAnimation();
		audio.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.trackInfoTask = null;
		audio.pendingTrack = null;
		audio.showDialog(2);
	}
	
	final Audio203443 audio;
	final AudioItem item;
}
