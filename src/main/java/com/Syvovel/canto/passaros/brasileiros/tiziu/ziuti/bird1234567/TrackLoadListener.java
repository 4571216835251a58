package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

/**
 * Passes the loaded stream info to the parent's track info dialog. On errors it only records the
 * stream url for statuses -3 and -1.
 */
final class TrackLoadListener implements TrackLoader.LoadListener {

	//========================
	//      Constructors
	//========================
	
	TrackLoadListener(Audio203522 parent, AudioItem item) {
		this.parent = parent;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(TrackInfo2 track) {
		parent.showTrackInfo(item, track);
	}

	@Override
	public final void onError(String url, int status) {
		// Every other status, and the url that came with it, is dropped.
		switch (status) {
			case -3:
			case -1:
				parent.lastHtml = url;
				break;
			default:
				break;
		}
	}
	
	//========================
	//      Fields
	//========================
	
	final Audio203522 parent;
	final AudioItem item;

}
