/*
 * Shows dialog 2 with only the item's own title and description. It first removes dialog 3, stops
 * refreshing and clears the owner's info loader and pending item, then blanks the artist, album,
 * year and shoutcast fields and resets the scroll to 0.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203507ShowTrackInfoRunnable implements Runnable {
    final Audio203507 owner;
    final AudioItem item;

    Audio203507ShowTrackInfoRunnable(Audio203507 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        this.owner.stopRefreshing();
        this.owner.infoLoader = null;
        this.owner.trackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        return;
    }
}
