package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203507$17 implements TrackInfoListener {
    final Audio203507 owner;
    final AudioItem item;

    Audio203507$17(Audio203507 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this.owner.removeDialog(3);
        Audio203507.access$5100(this.owner);
        this.owner.titleText = this.item.title;

        // A null trackInfo blanks artist, album and year rather than keeping values from an
        // earlier track.
        if (trackInfo != null) {
            this.owner.artistText = trackInfo.artist;
            this.owner.albumText = trackInfo.album;
            this.owner.yearText = trackInfo.year;
        } else {
            this.owner.artistText = "";
            this.owner.albumText = "";
            this.owner.yearText = "";
        }

        // The shoutcast text is always cleared, and the description always comes from the item,
        // not from trackInfo.
        this.owner.shoutcastText = "";
        this.owner.descriptionText = this.item.description;
        Audio203507.access$4900(this.owner);
        this.owner.showingTrackInfo = true;
        Audio203507.access$5300(this.owner);
        this.owner.showDialog(2);
        return;
    }
}
