package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

/**
 * Fills the parent's track info fields from the loaded info and the item, then shows dialog 2 in
 * place of dialog 3.
 */
final class TrackInfoReadyListener implements TrackInfoListener {

	//========================
	//      Constructors
	//========================
	
	TrackInfoReadyListener(Audio203522 parent, AudioItem item) {
		this.parent = parent;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoReady(TrackInfo info) {
		parent.removeDialog(3);
		parent.saveSelectedItem();

		parent.trackInfoTitle = item.title;
		// When info is null, artist, album and year are blanked. Title and description always come
		// from the item.
		if (null != info) {
			parent.trackInfoArtist = info.artist;
			parent.trackInfoAlbum = info.album;
			parent.trackInfoYear = info.year;
		} else {
			parent.trackInfoArtist = "";
			parent.trackInfoAlbum = "";
			parent.trackInfoYear = "";
		}
		parent.trackInfoShoutcast = "";
		parent.trackInfoDescription = item.description;
		parent.updateTrackInfo();
		parent.showingTrackInfo = true;
		parent.enableSaveSelectedButton();
		// The fields are updated before the dialog is shown, so it opens with the new values.
		parent.showDialog(2);
	}
	
	//========================
	//      Fields
	//========================
	
	final Audio203522 parent;
	final AudioItem item;

}
