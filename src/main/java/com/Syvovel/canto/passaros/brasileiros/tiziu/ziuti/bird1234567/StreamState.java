package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

/**
 * Where an AudioItem plays from: a sound file packaged under the playlist's assets folder, a
 * remote sound file (which can be cached) or a live stream. In lower case the names are the track
 * type values of a playlist's types array.
 */
public enum StreamState {
	ASSET,
	REMOTE,
	LIVE;

	public boolean isLive() {
		return this == LIVE;
	}
}
