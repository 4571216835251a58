/*
 * Passes TrackLoader results for one AudioItem to its Audio203575. Loaded info goes to
 * owner.showTrackInfo with that item. Error codes -1 and -3 store the message in
 * owner.lastBadHtml, and other codes are ignored.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203575LoadListener implements com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.TrackLoader.LoadListener {

    final AudioItem item;
    final Audio203575 owner;

    Audio203575LoadListener(Audio203575 context, AudioItem audioItem) {
        owner = context;
        item = audioItem;
    }

    @Override
    public void onLoaded(com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567.TrackInfo2 trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public void onError(java.lang.String message, int code) {
        switch (code) {
            case -1:
            case -3:
                owner.lastBadHtml = message;
                break;
        }
    }
}
