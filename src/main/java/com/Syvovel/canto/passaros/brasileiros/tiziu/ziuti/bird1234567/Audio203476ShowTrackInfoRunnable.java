/*
 * Shows track info for item using only its own title and description, with artist, album, year and
 * shoutcast set empty. It first clears the pending loader state, then removes dialog 3, and calls
 * showDialog(2) last, after every field has been set.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203476ShowTrackInfoRunnable implements Runnable {
    final Audio203476 owner;
    final AudioItem item;

    Audio203476ShowTrackInfoRunnable(Audio203476 context, AudioItem audioItem) {
        owner = context;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopRefreshAnimation();
        owner.infoLoaderTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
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
