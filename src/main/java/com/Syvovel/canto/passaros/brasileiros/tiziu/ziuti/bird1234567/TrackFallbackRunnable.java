package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class TrackFallbackRunnable implements Runnable {
  TrackFallbackRunnable(Audio203533 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run() {
	// Shows the same dialog as TrackInfoLoadedListener with no info, but the state is dismissed
	// before the fields are filled.
	this.activity.removeDialog(3);
	this.activity.stopRefreshSpinner();
	this.activity.dismissTrackInfoState();
	this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
	this.activity.updateTrackInfoViews();
	this.activity.showingTrackInfo = true;
	this.activity.showDialog(2);
  }
  
  final AudioItem item;
  final Audio203533 activity;
}
