package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class TrackInfoLoadedListener implements
		TrackInfoListener {
	final Audio203533 activity;
	final AudioItem item;

	TrackInfoLoadedListener(Audio203533 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.activity.removeDialog(3);
		this.activity.stopRefreshSpinner();
		this.activity.trackInfoTitle = this.item.title;
		// A null info still opens the dialog. Artist, album and year are blanked so values from an
		// earlier track do not remain.
		if (info != null) {
	        this.activity.trackInfoArtist = info.artist;
	        this.activity.trackInfoAlbum = info.album;
	        this.activity.trackInfoYear = info.year;
		} else {
	        this.activity.trackInfoArtist = "";
	        this.activity.trackInfoAlbum = "";
	        this.activity.trackInfoYear = "";
		}

        // Always cleared here. The description comes from the item, not from info.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
		
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.dismissTrackInfoState();
        this.activity.showDialog(2);
	}
}
