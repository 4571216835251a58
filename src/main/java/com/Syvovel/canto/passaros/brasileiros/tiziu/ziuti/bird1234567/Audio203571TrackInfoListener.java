package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203571TrackInfoListener
    implements TrackInfoListener
{

    Audio203571TrackInfoListener(Audio203571 audio203571, AudioItem audioitem)
    {
        outer = audio203571;
        audioItem = audioitem;
    }

    /**
     * A null trackinfo yields empty artist, album and year rather than nulls, and the shoutcast
     * text is always empty. showingTrackInfo is set before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.stopRefreshAnimation();
        outer.trackInfoTitle = audioItem.title;
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.trackInfoLoader = null;
        outer.pendingItem = null;
        outer.showDialog(2);
    }

    final Audio203571 outer;
    final AudioItem audioItem;
}
