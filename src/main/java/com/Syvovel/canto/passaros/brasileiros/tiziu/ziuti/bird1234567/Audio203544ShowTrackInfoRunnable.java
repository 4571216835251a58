/*
 * Shows Audio203544's track-info dialog for an item that has no tag data. run closes the
 * getting-track-info dialog, stops the refresh animation and drops the pending loader and item. It
 * then takes the title and description from the item, blanks the other fields and opens the
 * dialog.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203544ShowTrackInfoRunnable implements Runnable {
    final Audio203544 audio;
    final AudioItem item;

    Audio203544ShowTrackInfoRunnable( final Audio203544 audio, final AudioItem item ) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog( Audio203544.DIALOG_GETTING_TRACK_INFO );
        this.audio.stopRefreshAnimation();
        this.audio.trackInfoLoader = null;
        this.audio.trackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        // The chained assignment gives artist, album, year and shoutcast the same empty string.
        this.audio.trackInfoShoutcast =
            (this.audio.trackInfoYear =
            (this.audio.trackInfoAlbum =
            (this.audio.trackInfoArtist = "")));
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        // This flag is set before showDialog, matching the listener's order.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog( Audio203544.DIALOG_TRACK_INFO );
    }
}
