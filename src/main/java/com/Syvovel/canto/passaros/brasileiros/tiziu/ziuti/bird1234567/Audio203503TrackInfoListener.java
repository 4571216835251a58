/*
 * Callback that takes the fetched TrackInfo for one item, copies it into the Audio203503 info
 * fields and opens DIALOG_TRACK_INFO after removing DIALOG_SHOULD_GET_INFO and hiding the refresh
 * action.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203503TrackInfoListener implements TrackInfoListener {
    final Audio203503 outer;
    final AudioItem audioItem;

    Audio203503TrackInfoListener(Audio203503 audio, AudioItem audioItem) {
        this.outer = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        // Fills the info fields and then opens dialog 2.
        this.outer.removeDialog(Audio203503.DIALOG_SHOULD_GET_INFO);
        this.outer.hideRefreshAction();
        this.outer.trackInfoTitle = this.audioItem.title;
        // A null track sets artist, album and genre to empty strings, so nothing from an earlier
        // track remains; genre is used in place of a year.
        if (track != null) {
            this.outer.trackInfoArtist = track.artist;
            this.outer.trackInfoAlbum = track.album;
            this.outer.infoGenre = track.genre;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.infoGenre = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.audioItem.description;
        this.outer.trackInfoScrollY = 0;
        // Set before showDialog so the dialog sees the request.
        this.outer.showingTrackInfo = true;
        // The pending lookup is cleared only after every field is set, just before the dialog
        // opens.
        this.outer.trackInfoTask = null;
        this.outer.gettingTrackInfo = null;
        this.outer.showDialog(Audio203503.DIALOG_TRACK_INFO);
    }
}
