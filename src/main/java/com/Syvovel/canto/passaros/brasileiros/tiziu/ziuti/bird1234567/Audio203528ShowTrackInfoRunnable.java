/*
 * Runnable that opens the track info dialog for one AudioItem without fetched metadata. It closes
 * the downloading dialog, stops refreshing and clears the loader fields on Audio203528. Only title
 * and description come from the item; the other fields are blanked, the scroll position is reset,
 * and then the dialog is shown.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203528ShowTrackInfoRunnable implements Runnable {

	final Audio203528 outer;
	final AudioItem item;

    Audio203528ShowTrackInfoRunnable(Audio203528 context, AudioItem audioItem) {
    	outer = context;
    	item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio203528.DIALOG_DOWNLOADING_TRACK_INFO);
        outer.stopRefreshing();
        outer.trackInfoLoader = null;
        outer.gettingTrackInfo = null;
        // Every field is assigned before showDialog, so the dialog never shows values left over
        // from a previous track.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(Audio203528.DIALOG_TRACK_INFO);
    }
}
