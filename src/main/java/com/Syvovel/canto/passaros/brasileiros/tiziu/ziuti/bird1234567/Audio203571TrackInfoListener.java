package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203571TrackInfoListener
    implements TrackInfoListener
{

    Audio203571TrackInfoListener(Audio203571 context, AudioItem item)
    {
        outer = context;
        audioItem = item;
    }

    /**
     * A null trackInfo yields empty artist, album and year rather than nulls, and the shoutcast
     * text is always empty. showingTrackInfo is set before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        outer.stopRefreshAnimation();
        outer.trackInfoTitle = audioItem.title;
        if (trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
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
