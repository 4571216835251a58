package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import java.util.Locale;

/**
 * Formats a track position or duration for the music controls.
 */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	/** A time in milliseconds as "m:ss", e.g. 61000 as "1:01". */
	public static String format(int millis) {
		int seconds = millis / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
