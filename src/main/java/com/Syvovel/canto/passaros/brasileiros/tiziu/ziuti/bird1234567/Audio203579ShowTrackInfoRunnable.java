package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203579ShowTrackInfoRunnable implements Runnable {
    final Audio203579 audio;
    final AudioItem item;

    Audio203579ShowTrackInfoRunnable(Audio203579 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same display as a lookup that returned nothing: only title and description come from the
        // item. The pending item is cleared before the fields are set.
        this.audio.removeDialog(3);
        this.audio.hideRefreshAction();
        this.audio.pendingTrackInfoTask = null;
        this.audio.pendingTrackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
