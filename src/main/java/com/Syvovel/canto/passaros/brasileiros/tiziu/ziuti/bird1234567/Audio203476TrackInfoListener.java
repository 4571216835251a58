/*
 * Fills owner's track-info fields from item and from the TrackInfo the lookup returned, clears the
 * pending task and item, and then swaps dialog 3 for dialog 2, as ShowTrackInfoRunnable does.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203476TrackInfoListener implements TrackInfoListener {
    final Audio203476 owner;
    final AudioItem item;

    Audio203476TrackInfoListener(Audio203476 context, AudioItem audioItem) {
        owner = context;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.stopRefreshAnimation();
        owner.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog, with artist, album and year set to empty
        // strings.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.infoLoaderTask = null;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
