package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203575ShowTrackInfoRunnable implements Runnable {

    final AudioItem item;
    final Audio203575 owner;

    Audio203575ShowTrackInfoRunnable(Audio203575 context, AudioItem audioItem) {
        owner = context;
        item = audioItem;
    }

    @Override
    public void run() {
        // Same outcome as the callback's no-info path, except that the pending item is cleared before the
        // fields are filled.
        owner.removeDialog(3);

        owner.stopRefreshSpinner();
        owner.trackInfoTask = null;
        owner.gettingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;

            // No track info is available on this path, so these fields are always empty.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.infoGenre = "";

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
