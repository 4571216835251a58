/*
 * Fills the owner's track info fields from a looked-up TrackInfo and shows dialog 2, after
 * removing dialog 3 and the refresh progress and clearing the pending task references.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203479TrackInfoListener implements TrackInfoListener {
	
	final Audio203479 owner;
    final AudioItem item;
    
    Audio203479TrackInfoListener(Audio203479 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
    	owner.removeDialog(3);
    	owner.hideRefreshProgress();
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left empty; the title
		// and description always come from the item.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.trackInfoTask = null;
		owner.gettingTrackInfo = null;
		owner.showDialog(2);
    }
}
