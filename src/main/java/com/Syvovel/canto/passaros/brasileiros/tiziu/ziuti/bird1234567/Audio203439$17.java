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
	 * Title and location always come from the item. A null trackInfo leaves artist, album and
	 * genre empty. Dialog 3 is removed before dialog 2 is shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.this$0.removeDialog(3);
		Audio203439.access$5100(this.this$0);
		this.this$0.infoTitle = this.val$a.title;
		if (trackInfo != null)
		{
			this.this$0.infoArtist = trackInfo.artist;
			this.this$0.infoAlbum = trackInfo.album;
			this.this$0.infoGenre = trackInfo.genre;
		}
		else
		{
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
			this.this$0.infoGenre = "";
		}
		this.this$0.infoComment = "";
		this.this$0.infoLocation = this.val$a.location;
		Audio203439.access$4900(this.this$0);
		this.this$0.trackInfoLoaded = true;
		Audio203439.access$5300(this.this$0);
		this.this$0.showDialog(2);
	}
}
