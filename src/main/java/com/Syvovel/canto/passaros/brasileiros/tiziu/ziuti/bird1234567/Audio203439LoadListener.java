package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203439$16
	implements TrackLoader.LoadListener
{
	final Audio203439 this$0;
	final AudioItem val$a;
	
	Audio203439$16(Audio203439 this$0, AudioItem val$a)
	{
		this.this$0 = this$0;
		this.val$a = val$a;
	}
	
	@Override
	public final void onLoaded(TrackInfo2 trackInfo2)
	{
		this.this$0.showTrackInfo(this.val$a, trackInfo2);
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
				this.this$0.lastBadHtml = message;
				break;
			default:
				break;
		}
	}
}
