package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class TrackLoadCallback implements TrackLoader.LoadListener {
    final Audio203505 owner;
    final AudioItem item;

    TrackLoadCallback(Audio203505 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackInfo) {
        owner.showTrackInfoDialog(item, trackInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 store the stream url on the owner. Every other code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                owner.lastBadHtml = url;
                break;
            default:
                break;

        }
    }
}
