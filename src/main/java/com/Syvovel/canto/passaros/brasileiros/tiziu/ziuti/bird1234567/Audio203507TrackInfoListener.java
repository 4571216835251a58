/*
 * Fills the owner's track-info fields for one AudioItem before showing dialog 2. Title and
 * description come from the item; artist, album and year come from the TrackInfo, or are empty
 * strings when it is null. Dialog 3 is removed first, shoutcast is blanked, the scroll is reset to
 * 0, and the info loader and pending item are cleared.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203507TrackInfoListener implements TrackInfoListener {
    final Audio203507 owner;
    final AudioItem item;

    Audio203507TrackInfoListener(Audio203507 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.owner.removeDialog(3);
        this.owner.stopRefreshing();
        this.owner.trackInfoTitle = this.item.title;

        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.infoLoader = null;
        this.owner.trackInfoItem = null;
        this.owner.showDialog(2);
        return;
    }
}
