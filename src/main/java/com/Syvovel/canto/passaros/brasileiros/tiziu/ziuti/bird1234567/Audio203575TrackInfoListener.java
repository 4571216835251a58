package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203575TrackInfoListener implements com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.TrackInfoListener {

    final AudioItem item;
    final Audio203575 owner;

    Audio203575TrackInfoListener(Audio203575 context, AudioItem audioItem) {
        owner = context;
        item = audioItem;
    }

    @Override
    public void onTrackInfo(com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.TrackInfo trackInfo) {
        // Dialog 3 is removed before the owner's info fields are refilled and dialog 2 is shown.
        owner.removeDialog(3);

        owner.stopRefreshSpinner();


        owner.trackInfoTitle = item.title;
        // Without track info, artist, album and genre are set to empty strings. The stream status is
        // always cleared.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.infoGenre = trackInfo.genre;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.infoGenre = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.trackInfoTask = null;
        owner.gettingTrackInfoItem = null;
        // Every info field and showingTrackInfo is assigned before this call, so it sees this item's
        // values.
        owner.showDialog(2);

    }
}
