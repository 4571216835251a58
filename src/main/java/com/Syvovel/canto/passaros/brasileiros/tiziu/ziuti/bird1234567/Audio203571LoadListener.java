/*
 * Handles the track-loading callbacks for one AudioItem of Audio203571: a loaded track is passed
 * to showTrackInfo with that item, and for error codes -3 and -1 the message is stored in
 * lastHtml.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203571LoadListener
    implements TrackLoader.LoadListener
{

    /**
     * Passes the loaded track and the item it was requested for to showTrackInfo.
     */
    @Override
    public final void onLoaded(TrackInfo2 trackInfo)
    {
        outer.showTrackInfo(audioItem, trackInfo);
    }

    final Audio203571 outer;
    final AudioItem audioItem;

    Audio203571LoadListener(Audio203571 context, AudioItem item)
    {
        outer = context;
        audioItem = item;
    }

    @Override
    public final void onError(String message, int code)
    {
        switch(code)
        {
        case -3: 
        case -1: 
            outer.lastHtml = message;
            break;

        // Any other code leaves lastHtml unchanged.
        default:
            break;
        }
    }
}
