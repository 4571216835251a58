package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203544$17 implements TrackInfoListener {
    final Audio203544 audio;
    final AudioItem item;

    Audio203544$17( final Audio203544 audio, final AudioItem item ) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReady( final TrackInfo trackInfo ) {
        this.audio.removeDialog( 3 );
        Audio203544.clearTrackInfo( this.audio );
        // Title and description always come from the item. A null trackInfo leaves artist, album
        // and year empty.
        this.audio.trackTitle = this.item.title;
        if ( trackInfo != null ) {
            this.audio.trackArtist = trackInfo.artist;
            this.audio.trackAlbum = trackInfo.album;
            this.audio.trackYear = trackInfo.year;
        } else {
            this.audio.trackArtist =
                (this.audio.trackAlbum =
                (this.audio.trackYear = ""));
        }
        // There is never a shoutcast value here, so the stale one is cleared before dialog 2
        // opens.
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.description;
        Audio203544.updateTrackInfoViews( this.audio );
        this.audio.showingTrackInfo = true;
        Audio203544.hideLoadingState( this.audio );
        this.audio.showDialog( 2 );
    }
}
