package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203439$18
	implements Runnable
{
	final Audio203439 this$0;
	final AudioItem val$a;
	
	Audio203439$18(Audio203439 this$0, AudioItem val$a)
	{
		this.this$0 = this$0;
		this.val$a = val$a;
	}
	
	/**
	 * Sets the same fields as Audio203439$17 does for a null trackInfo. Only title and description
	 * come from the item, and the rest are empty.
	 */
	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		this.this$0.hideRefresh();
		this.this$0.trackInfoTask = null;
		this.this$0.pendingTrackItem = null;
		this.this$0.trackInfoTitle = this.val$a.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.infoGenre = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$a.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
