/*
 * Fills Audio203579's track-info fields for one AudioItem when a lookup ends, then clears the
 * pending lookup and opens dialog 2 after removing dialog 3.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203579TrackInfoListener implements TrackInfoListener {
    final Audio203579 audio;
    final AudioItem item;

    Audio203579TrackInfoListener(Audio203579 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.hideRefreshAction();
        this.audio.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year empty rather than null; title and
        // description always come from the item.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        // The pending task and item are cleared only after every field is set, just before
        // showDialog.
        this.audio.pendingTrackInfoTask = null;
        this.audio.pendingTrackInfoItem = null;
        this.audio.showDialog(2);
    }
}
