package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203507$18 implements Runnable {
    final Audio203507 owner;
    final AudioItem item;

    Audio203507$18(Audio203507 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Same steps as the track-info callback, but with no track data, so artist, album, year
        // and shoutcast are all blank. Only title and description come from the item.
        this.owner.removeDialog(3);
        Audio203507.access$5100(this.owner);
        Audio203507.access$5300(this.owner);
        this.owner.titleText = this.item.title;
        this.owner.artistText = "";
        this.owner.albumText = "";
        this.owner.yearText = "";
        this.owner.shoutcastText = "";
        this.owner.descriptionText = this.item.description;
        Audio203507.access$4900(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        return;
    }
}
