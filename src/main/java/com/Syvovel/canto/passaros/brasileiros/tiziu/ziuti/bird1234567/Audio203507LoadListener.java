package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

/**
 * Load callback for one AudioItem. It passes the loaded track info to the owner along with that
 * item.
 */
final class Audio203507LoadListener implements TrackLoader.LoadListener {
    final Audio203507 owner;
    final AudioItem item;

    Audio203507LoadListener(Audio203507 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackInfo)
    {
        this.owner.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 store the message in lastHtml. Any other code is ignored and
        // leaves the previous lastHtml in place.
        switch (code) {
            case -3:
            case -1:
                this.owner.lastHtml = message;
                break;
            default:
                return;
        }
    }
}
