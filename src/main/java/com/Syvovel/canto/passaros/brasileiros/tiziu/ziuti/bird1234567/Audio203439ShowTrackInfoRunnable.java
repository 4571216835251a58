package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203439ShowTrackInfoRunnable
	implements Runnable
{
	final Audio203439 owner;
	final AudioItem item;
	
	Audio203439ShowTrackInfoRunnable(Audio203439 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * Sets the same fields as Audio203439TrackInfoListener does for a null trackInfo. Only title
	 * and description come from the item, and the rest are empty.
	 */
	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		this.owner.hideRefresh();
		this.owner.trackInfoTask = null;
		this.owner.pendingTrackItem = null;
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.infoGenre = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
