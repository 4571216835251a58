/*
 * Listener that turns fetched TrackInfo for one AudioItem into the track info dialog on an
 * Audio203528 instance. Title and description come from the item. Artist, album and year come from
 * the TrackInfo, and the Shoutcast field is always blank.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203528TrackInfoListener implements TrackInfoListener {

	final Audio203528 outer;
	final AudioItem item;

    Audio203528TrackInfoListener(Audio203528 context, AudioItem audioItem) {
    	outer = context;
    	item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(Audio203528.DIALOG_DOWNLOADING_TRACK_INFO);
        // The refresh spinner is stopped before the fields are filled.
        outer.stopRefreshing();
        outer.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year left empty.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // The loader references are cleared only after the fields are filled, and before the
        // dialog opens.
        outer.trackInfoLoader = null;
        outer.gettingTrackInfo = null;
        outer.showDialog(Audio203528.DIALOG_TRACK_INFO);
    }
}
