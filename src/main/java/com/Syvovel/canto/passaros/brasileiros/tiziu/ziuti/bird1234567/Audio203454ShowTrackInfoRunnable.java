/*
 * Runnable for the case with no track metadata: it closes the getting-track-info dialog, stops the
 * refresh animation, clears the pending lookup and opens the track info dialog filled only from
 * the item.
 */
package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

final class Audio203454ShowTrackInfoRunnable implements Runnable {
	final Audio203454 audio;
	final AudioItem audioItem;
	Audio203454ShowTrackInfoRunnable(Audio203454 audio, AudioItem audioItem) {
		this.audio = audio;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run() {
		// Same result as a null TrackInfo in Audio203454TrackInfoListener: every metadata field
		// except title and description is blank.
		audio.removeDialog(Audio203454.GETTING_TRACK_INFO_DIALOG_ID);
		audio.stopRefreshAnimation();
		// The pending task and item are cleared before the fields are filled, whereas
		// Audio203454TrackInfoListener clears them at the end.
		audio.trackInfoTask = null;
		audio.trackInfoItem = null;
    	
    	audio.trackInfoTitle = audioItem.title;
    	audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
    	audio.trackInfoDescription = audioItem.description;
    	
    	audio.trackInfoScrollY = 0;
    	
    	audio.showingTrackInfo = true;
    	audio.showDialog(Audio203454.TRACK_INFO_DIALOG_ID);
	}
}
