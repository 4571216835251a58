package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

/**
 * Passes fetched track info for this item back to its activity through access$3100.
 */
final class Audio203481$16 implements TrackInfoFetcher.ResultListener
{
	final Audio203481 activity;
	final AudioItem item;
	
	Audio203481$16(Audio203481 audio203481, AudioItem audioItem)
	{
		activity = audio203481;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo)
	{
		Audio203481.access$3100(activity, item, trackInfo);
	}
	
	@Override
	public final void onError(String message, int code)
	{
		// Only codes -3 and -1 store the message in infoError; any other code is ignored.
		switch (code)
		{
		case -3:
		case -1:
			activity.infoError = message;
			break;
		default:
			break;
		}
	}
}
