package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203503$17 implements TrackInfoListener {
    final Audio203503 outer;
    final AudioItem audioItem;

    Audio203503$17(Audio203503 audio, AudioItem audioItem) {
        this.outer = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        // Fills the info fields and then opens dialog 2.
        this.outer.removeDialog(3);
        Audio203503.access$5100(this.outer);
        this.outer.infoTitle = this.audioItem.title;
        if (track != null) {
            this.outer.infoArtist = track.artist;
            this.outer.infoAlbum = track.album;
            this.outer.infoGenre = track.genre;
        }
        else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        this.outer.infoComment = "";
        this.outer.infoDescription = this.audioItem.description;
        Audio203503.access$4900(this.outer);
        // Set before showDialog so the dialog sees the request.
        this.outer.infoDialogRequested = true;
        Audio203503.access$5300(this.outer);
        this.outer.showDialog(2);
    }
}
