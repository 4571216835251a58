/*
 * Relays a TrackLoader result for one item to Audio203439: a loaded result goes to showTrackInfo,
 * and a failure with result -3 or -1 is kept in lastBadHtml.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203439LoadListener
	implements TrackLoader.LoadListener
{
	final Audio203439 owner;
	final AudioItem item;
	
	Audio203439LoadListener(Audio203439 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(TrackInfo2 trackInfo2)
	{
		this.owner.showTrackInfo(this.item, trackInfo2);
	}
	
	/**
	 * Only results -3 and -1 store the message in lastBadHtml. Any other result is ignored.
	 */
	@Override
	public final void onError(String message, int result)
	{
		switch (result)
		{
			case -3:
			case -1:
				this.owner.lastBadHtml = message;
				break;
			default:
				break;
		}
	}
}
