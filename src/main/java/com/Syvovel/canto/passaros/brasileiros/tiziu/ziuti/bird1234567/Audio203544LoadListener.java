package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203544LoadListener implements TrackLoader.LoadListener {
    final Audio203544 audio;
    final AudioItem item;

    Audio203544LoadListener( final Audio203544 audio, final AudioItem item ) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded( final TrackInfo2 trackInfo2 ) {
        this.audio.showTrackInfo( this.item, trackInfo2 );
    }

    @Override
    public final void onError( final String html, final int error ) {
        // Only codes -1 and -3 keep the returned html in lastBadHtml. All other codes are
        // ignored.
        switch ( error ) {
            case -1: {
                // falls through
            }
            case -3: {
                this.audio.lastBadHtml = html;
            }
        }
    }
}
