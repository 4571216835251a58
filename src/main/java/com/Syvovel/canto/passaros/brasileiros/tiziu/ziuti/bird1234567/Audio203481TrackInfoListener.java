package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

/**
 * Fills the activity's info fields from the fetched trackInfo. A null trackInfo gives empty
 * artist, album and year. Title and description always come from the item, and the stream status
 * is always cleared.
 */
final class Audio203481TrackInfoListener implements TrackInfoListener
{
	final Audio203481 activity;
	final AudioItem item;
	
	Audio203481TrackInfoListener(Audio203481 audio203481, AudioItem audioItem)
	{
		activity = audio203481;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		activity.stopRefreshAnimation();
		activity.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		// showingTrackInfo is set and the pending lookup is cleared before dialog 2 is shown.
		activity.showingTrackInfo = true;
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
		activity.showDialog(2);
	}
}
