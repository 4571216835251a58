/*
 * TrackLoader callback bound to one Audio203528 instance and one AudioItem. A successful load
 * passes the TrackInfo2 and that item to showTrackInfo; an error never reaches the user here and
 * only records the returned HTML for certain result codes.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203528LoadListener implements TrackLoader.LoadListener {

	final Audio203528 outer;
	final AudioItem item;

    Audio203528LoadListener(Audio203528 context, AudioItem audioItem) {
    	outer = context;
    	item = audioItem;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackInfo) {
        outer.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String htmlResponse, int result) {
        // Only codes -1 and -3 store the message in lastBadHtml. All other codes are ignored.
        switch (result) {
            default:
                return;

            case -1:
            case -3:
                break;
        }
        outer.lastBadHtml = htmlResponse;
    }
}
