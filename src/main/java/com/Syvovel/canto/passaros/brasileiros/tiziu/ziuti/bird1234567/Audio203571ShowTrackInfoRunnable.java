package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203571ShowTrackInfoRunnable
    implements Runnable
{

    /**
     * Fills the same fields as Audio203571TrackInfoListener does for a null trackInfo, with
     * title and description from the item, then shows dialog 2.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.stopRefreshAnimation();
        outer.trackInfoLoader = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = audioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio203571 outer;
    final AudioItem audioItem;

    Audio203571ShowTrackInfoRunnable(Audio203571 context, AudioItem item)
    {
        outer = context;
        audioItem = item;
    }
}
