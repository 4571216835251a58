/*
 * Runnable that opens the Audio203503 track info dialog without fetched metadata, after removing
 * the DIALOG_SHOULD_GET_INFO dialog, hiding the refresh action and dropping the pending lookup.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203503ShowTrackInfoRunnable implements Runnable {
    final Audio203503 outer;
    final AudioItem audioItem;

    Audio203503ShowTrackInfoRunnable(Audio203503 audio, AudioItem audioItem) {
        this.outer = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(Audio203503.DIALOG_SHOULD_GET_INFO);
        this.outer.hideRefreshAction();
        this.outer.trackInfoTask = null;
        this.outer.gettingTrackInfo = null;
        this.outer.trackInfoTitle = this.audioItem.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        // This class blanks infoGenre where the other activities blank a year field, matching the
        // genre that Audio203503TrackInfoListener copies from a track.
        this.outer.infoGenre = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.audioItem.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(Audio203503.DIALOG_TRACK_INFO);
    }
}
