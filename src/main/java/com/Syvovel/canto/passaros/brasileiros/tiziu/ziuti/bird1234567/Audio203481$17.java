package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

/**
 * Fills the activity's info fields from the fetched trackInfo. A null trackInfo gives empty
 * artist, album and year. Title and description always come from the item, and the comment is
 * always cleared.
 */
final class Audio203481$17 implements TrackInfoCallback
{
	final Audio203481 activity;
	final AudioItem item;
	
	Audio203481$17(Audio203481 audio203481, AudioItem audioItem)
	{
		activity = audio203481;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		Audio203481.access$5100(activity);
		activity.infoTitle = item.title;
		if (trackInfo != null)
		{
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
			activity.infoYear = trackInfo.year;
		}
		else
		{
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}

		activity.infoComment = "";
		activity.infoDescription = item.description;
		Audio203481.access$4900(activity);
		// infoReady is set and access$5300 runs before dialog 2 is shown.
		activity.infoReady = true;
		Audio203481.access$5300(activity);
		activity.showDialog(2);
	}
}
