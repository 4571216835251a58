/*
 * Bridges TrackLoader callbacks to owner: a loaded track is passed to showTrackInfoAsync with the
 * stored item, and an error with code -3 or -1 saves the raw response in lastBad7Html.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203476LoadListener implements TrackLoader.LoadListener {
    final Audio203476 owner;
    final AudioItem item;

    Audio203476LoadListener(Audio203476 context, AudioItem audioItem) {
        owner = context;
        item = audioItem;
    }

    @Override
    public final void onLoaded(TrackInfo2 track) {
        owner.showTrackInfoAsync(item, track);
    }

    @Override
    public final void onError(String htmlResponse, int result) {
        switch (result) {
            // these results keep the raw response
            case -3:
            case -1:
                owner.lastBad7Html = htmlResponse;
                return;
            // Any other result code is dropped, and owner is left unchanged.
            default:
                return;
        }
    }
}
