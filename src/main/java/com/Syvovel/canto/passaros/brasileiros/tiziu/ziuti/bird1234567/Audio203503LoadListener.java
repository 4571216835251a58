/*
 * Passes TrackLoader callbacks to an Audio203503 instance: a loaded track is shown with the
 * AudioItem captured at construction, and some error strings are stored on that instance.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203503LoadListener implements TrackLoader.LoadListener {
    final Audio203503 outer;
    final AudioItem audioItem;

    Audio203503LoadListener(Audio203503 audio, AudioItem audioItem) {
        this.outer = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLoaded(TrackInfo2 track) {
        this.outer.showTrackInfo(this.audioItem, track);
    }

    @Override
    public final void onError(String str, int error) {
        // Only codes -3 and -1 store the string; any other code is ignored and leaves lastBad7Html
        // unchanged.
        switch (error) {
        	case -3: 
        	case -1: 
        		this.outer.lastBad7Html = str;
        		break;
        }
    }
}
