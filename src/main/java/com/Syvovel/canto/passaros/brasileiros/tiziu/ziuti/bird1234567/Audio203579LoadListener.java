/*
 * Passes a track lookup's results to its Audio203579: a loaded TrackInfo2 is shown for the
 * AudioItem given at construction, and some errors keep the returned text.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203579LoadListener implements TrackLoader.LoadListener {
    final Audio203579 audio;
    final AudioItem item;

    Audio203579LoadListener(Audio203579 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackInfo) {
        this.audio.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String badHtml, int error) {
        // Only codes -3 and -1 store badHtml in lastBadHtml; -2 and every other code are ignored.
        switch (error) {
            case -3:
            case -1:
                this.audio.lastBadHtml = badHtml;
                return;
            case -2:
            default:
                return;
        }
    }
}
