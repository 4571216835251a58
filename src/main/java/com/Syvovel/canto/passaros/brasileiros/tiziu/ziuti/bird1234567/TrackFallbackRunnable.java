/*
 * Shows track info made only from the item's own title and description: it clears the activity's
 * pending lookup, blanks artist, album, year and shoutcast fields, resets scrolling, then swaps
 * dialog 3 for dialog 2.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class TrackFallbackRunnable implements Runnable {
  TrackFallbackRunnable(Audio203533 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run() {
	this.activity.removeDialog(3);
	this.activity.stopRefreshSpinner();
	// Clearing the task and item marks the lookup as finished.
	this.activity.mTrackInfoTask = null;
	this.activity.mGettingTrackInfoItem = null;
	this.activity.mTrackInfoTitle = this.item.title;
    this.activity.mTrackInfoArtist = "";
    this.activity.mTrackInfoAlbum = "";
    this.activity.mTrackInfoYear = "";
    this.activity.mTrackInfoShoutcast = "";
    this.activity.mTrackInfoDescription = this.item.description;
	this.activity.mTrackInfoScrollY = 0;
	this.activity.mShowingTrackInfo = true;
	this.activity.showDialog(2);
  }
  
  final AudioItem item;
  final Audio203533 activity;
}
