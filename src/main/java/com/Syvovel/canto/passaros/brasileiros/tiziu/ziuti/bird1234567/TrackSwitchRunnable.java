/*
 * Runnable that shows dialog 2 for one AudioItem with no looked-up metadata, after removing dialog
 * 3 and hiding the refresh action.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class TrackSwitchRunnable implements Runnable {
    final Audio203505 owner;
    final AudioItem item;

    TrackSwitchRunnable(Audio203505 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.hideRefreshAction();
        // The lookup is over before the fields are filled, and only the item's title and
        // description appear.
        owner.metadataTask = null;
        owner.trackInfoItem = null;

        owner.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so that values left from a previous track
        // do not show.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
