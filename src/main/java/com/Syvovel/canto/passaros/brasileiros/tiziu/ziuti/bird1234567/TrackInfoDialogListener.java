/*
 * Receives a track-info lookup result for one AudioItem, copies it into the owning Audio203505's
 * track-info fields, and then shows dialog 2. The item supplies the title and description, and the
 * result supplies the artist, album and year.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class TrackInfoDialogListener implements TrackInfoListener {
    final Audio203505 owner;
    final AudioItem item;

    TrackInfoDialogListener(Audio203505 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.hideRefreshAction();
        owner.trackInfoTitle = item.title;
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
        owner.metadataTask = null;
        owner.trackInfoItem = null;
        owner.showDialog(2);
    }
}
