/*
 * Fills the owner's track-info fields for one AudioItem from a TrackInfo result and then shows
 * dialog 2; unlike the runnable, it takes artist, album and year from the result.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203498TrackInfoListener implements TrackInfoListener {
    final Audio203498 owner;
    final AudioItem audioItem;

    Audio203498TrackInfoListener(Audio203498 activity, AudioItem item) {
        owner = activity;
        audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.stopRefreshAnimation();
        owner.trackInfoTitle = audioItem.title;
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
        owner.trackInfoDescription = audioItem.description;
        // The scroll position is reset so that each track's info opens at the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTask = null;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
