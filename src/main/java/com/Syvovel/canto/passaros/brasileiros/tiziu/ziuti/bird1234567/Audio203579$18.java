package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203579$18 implements Runnable {
    final Audio203579 audio;
    final AudioItem item;

    Audio203579$18(Audio203579 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same display as a lookup that returned nothing: only title and description come from the
        // item. access$5300 runs before the fields are set.
        this.audio.removeDialog(3);
        Audio203579.access$5100(this.audio);
        Audio203579.access$5300(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio203579.access$4900(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
