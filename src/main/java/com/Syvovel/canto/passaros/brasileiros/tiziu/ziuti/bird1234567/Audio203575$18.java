package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203575$18 implements Runnable {

    final AudioItem item;
    final Audio203575 owner;

    Audio203575$18(Audio203575 audio1234567, AudioItem audioItem) {
        owner = audio1234567;
        item = audioItem;
    }

    @Override
    public void run() {
        // Same outcome as the callback's no-info path, except that access$5300 runs before the
        // fields are filled.
        owner.removeDialog(3);

        Audio203575.access$5100(owner);
        Audio203575.access$5300(owner);
        owner.infoTitle = item.title;

            // No track info is available on this path, so these fields are always empty.
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";

        owner.infoComment = "";
        owner.infoLocation = item.location;
        Audio203575.access$4900(owner);
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }

}
