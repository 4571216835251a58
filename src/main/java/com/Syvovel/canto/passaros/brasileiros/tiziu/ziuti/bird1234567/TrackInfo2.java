package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

/**
 * A stream server's status, as its status page gives it; the song playing is kept in title. It
 * extends TrackInfo so the tag tasks can hand their tags to a listener of stream info.
 */
public class TrackInfo2 extends TrackInfo {

	private static final TrackInfo2 EMPTY = new TrackInfo2();

	/** Nonzero while the server streams. */
	public int online;
	public int currentListeners;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;

	/** The shared info that stands for "nothing known"; callers compare it by identity. */
	public static TrackInfo2 empty() {
		return EMPTY;
	}

	/** The song title, or "" when there is none. */
	public String getSongTitle() {
		return title != null ? title : "";
	}
}
