package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

/**
 * Fallback when no track info is available. Artist, album, year and stream status are all empty.
 * Unlike Audio203481TrackInfoListener, the pending lookup is cleared before the info fields are
 * set.
 */
final class Audio203481ShowTrackInfoRunnable implements Runnable
{
	final Audio203481 activity;
	final AudioItem item;
	
	Audio203481ShowTrackInfoRunnable(Audio203481 audio203481, AudioItem audioItem)
	{
		activity = audio203481;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.stopRefreshAnimation();
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
