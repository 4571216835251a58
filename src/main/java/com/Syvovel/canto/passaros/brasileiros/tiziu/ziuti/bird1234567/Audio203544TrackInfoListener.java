/*
 * Handles the answer to a track-info request for one item. It closes the progress dialog, stops
 * the refresh animation and fills the Audio203544 track-info fields from the item and the result.
 * It then clears the pending loader and item and opens the track-info dialog.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203544TrackInfoListener implements TrackInfoListener {
    final Audio203544 audio;
    final AudioItem item;

    Audio203544TrackInfoListener( final Audio203544 audio, final AudioItem item ) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo( final TrackInfo trackInfo ) {
        this.audio.removeDialog( Audio203544.DIALOG_GETTING_TRACK_INFO );
        this.audio.stopRefreshAnimation();
        this.audio.trackInfoTitle = this.item.title;
        if ( trackInfo != null ) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            // With no result, artist, album and year all become empty strings, while the title and
            // description still come from the item.
            this.audio.trackInfoArtist =
                (this.audio.trackInfoAlbum =
                (this.audio.trackInfoYear = ""));
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.trackInfoLoader = null;
        this.audio.trackInfoItem = null;
        this.audio.showDialog( Audio203544.DIALOG_TRACK_INFO );
    }
}
