package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203439$17
	implements TrackInfoListener
{
	final Audio203439 this$0;
	final AudioItem val$a;
	
	Audio203439$17(Audio203439 this$0, AudioItem val$a)
	{
		this.this$0 = this$0;
		this.val$a = val$a;
	}
	
	/**
	 * Title and description always come from the item. A null trackInfo leaves artist, album and
	 * genre empty. Dialog 3 is removed before dialog 2 is shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.this$0.removeDialog(3);
		this.this$0.hideRefresh();
		this.this$0.trackInfoTitle = this.val$a.title;
		if (trackInfo != null)
		{
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.infoGenre = trackInfo.genre;
		}
		else
		{
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.infoGenre = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$a.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.trackInfoTask = null;
		this.this$0.pendingTrackItem = null;
		this.this$0.showDialog(2);
	}
}
