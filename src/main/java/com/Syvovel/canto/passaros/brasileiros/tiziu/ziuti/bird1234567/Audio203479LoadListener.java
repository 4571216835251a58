/*
 * Passes a track load result to its owning Audio203479, opening the track info dialog for the item
 * on success and storing the returned HTML in lastBadHtml for error codes -3 and -1, ignoring
 * other codes.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203479LoadListener implements TrackLoader.LoadListener {
	
	final Audio203479 owner;
    final AudioItem item;

    Audio203479LoadListener(Audio203479 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 result) {
		owner.showTrackInfoDialog(item, result);
	}

	@Override
	public final void onError(String html, int error) {
		switch(error) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
