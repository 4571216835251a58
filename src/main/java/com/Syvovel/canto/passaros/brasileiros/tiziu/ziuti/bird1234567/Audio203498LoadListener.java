/*
 * Passes TrackLoader results for one AudioItem back to its Audio203498 owner: a loaded track is
 * handed to showTrackInfo, and the message of some error codes is kept in the owner's lastHtml.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203498LoadListener implements TrackLoader.LoadListener {
    final Audio203498 owner;
    final AudioItem audioItem;

    Audio203498LoadListener(Audio203498 activity, AudioItem item) {
        owner = activity;
        audioItem = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackInfo) {
        owner.showTrackInfo(audioItem, trackInfo);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message as lastHtml. All other codes are ignored.
        switch (code) {
            case -3:
            case -1:
                owner.lastHtml = message;
                break;
            default:
                break;
        }
    }
}
