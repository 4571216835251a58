package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

/**
 * Fallback when no track info is available. Artist, album, year and comment are all empty. Unlike
 * Audio203481$17, access$5300 runs before the info fields are set.
 */
final class Audio203481$18 implements Runnable
{
	final Audio203481 activity;
	final AudioItem item;
	
	Audio203481$18(Audio203481 audio203481, AudioItem audioItem)
	{
		activity = audio203481;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audio203481.access$5100(activity);
		Audio203481.access$5300(activity);
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoComment = "";
		activity.infoDescription = item.description;
		Audio203481.access$4900(activity);
		activity.infoReady = true;
		activity.showDialog(2);
	}
}
