package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203544$18 implements Runnable {
    final Audio203544 audio;
    final AudioItem item;

    Audio203544$18( final Audio203544 audio, final AudioItem item ) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog( 3 );
        Audio203544.clearTrackInfo( this.audio );
        Audio203544.hideLoadingState( this.audio );
        this.audio.trackTitle = this.item.title;
        this.audio.trackShoutcast =
            (this.audio.trackYear =
            (this.audio.trackAlbum =
            (this.audio.trackArtist = "")));
        this.audio.trackDescription = this.item.description;
        Audio203544.updateTrackInfoViews( this.audio );
        this.audio.showingTrackInfo = true;
        this.audio.showDialog( 2 );
    }
}
