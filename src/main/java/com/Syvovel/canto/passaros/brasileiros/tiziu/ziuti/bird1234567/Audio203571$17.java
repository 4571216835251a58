package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203571$17
    implements TrackInfoListener
{

    Audio203571$17(Audio203571 audio203571, AudioItem audioitem)
    {
        outer = audio203571;
        audioItem = audioitem;
    }

    /**
     * A null trackinfo yields empty artist, album and year rather than nulls, and the comment is
     * always empty. trackInfoReady is set before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audio203571.access$5100(outer);
        outer.infoTitle = audioItem.title;
        if (trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoYear = trackinfo.year;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoDescription = audioItem.description;
        Audio203571.access$4900(outer);
        outer.trackInfoReady = true;
        Audio203571.access$5300(outer);
        outer.showDialog(2);
    }

    final Audio203571 outer;
    final AudioItem audioItem;
}
