package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

/**
 * Passes fetched track info for this item back to its activity through showTrackInfo.
 */
final class Audio203481LoadListener implements TrackLoader.LoadListener
{
	final Audio203481 activity;
	final AudioItem item;
	
	Audio203481LoadListener(Audio203481 audio203481, AudioItem audioItem)
	{
		activity = audio203481;
		item = audioItem;
	}

	@Override
	public final void onLoaded(TrackInfo2 trackInfo)
	{
		activity.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onError(String message, int code)
	{
		// Only codes -3 and -1 store the message in lastBadHtml; any other code is ignored.
		switch (code)
		{
		case -3:
		case -1:
			activity.lastBadHtml = message;
			break;
		default:
			break;
		}
	}
}
