package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203503$18 implements Runnable {
    final Audio203503 outer;
    final AudioItem audioItem;

    Audio203503$18(Audio203503 audio, AudioItem audioItem) {
        this.outer = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio203503.access$5100(this.outer);
        Audio203503.access$5300(this.outer);
        this.outer.infoTitle = this.audioItem.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoDescription = this.audioItem.description;
        Audio203503.access$4900(this.outer);
        this.outer.infoDialogRequested = true;
        this.outer.showDialog(2);
    }
}
