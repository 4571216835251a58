/*
 * Shows the track-info dialog for one AudioItem using only the item's own title and description,
 * after clearing the owner's pending task, pending item and refresh animation.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203498ShowTrackInfoRunnable implements Runnable {
    final Audio203498 owner;
    final AudioItem audioItem;

    Audio203498ShowTrackInfoRunnable(Audio203498 activity, AudioItem item) {
        owner = activity;
        audioItem = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopRefreshAnimation();
        owner.pendingTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = audioItem.title;
        // Artist, album, year and shoutcast are blanked so that values from a track shown earlier
        // do not carry over into this dialog.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
