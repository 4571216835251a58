package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

/**
 * Forwards track loader callbacks to the owner for one item; only result codes -3 and -1 keep the
 * stream url.
 */
final class TrackLoadResultListener implements TrackLoader.LoadListener {
	
	final Audio203508 owner;
	final AudioItem item;
	
	TrackLoadResultListener(final Audio203508 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(final TrackInfo2 info) {owner.showTrackInfo(item, info);}
	
	@Override
	public final void onError(final String url, final int errorCode) {
		// only these result codes keep the stream url
		switch(errorCode) {
		case -3:
		case -1:
			owner.lastTrackHtml = url;
			break;
		default:
			break;
		}
	}
}
