package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

/**
 * When an InterstitialHelperBase runs its action: before the ad shows, after it shows, after the
 * ad finishes, or after it finishes or is dismissed.
 */
public final class DisplayState {
	public static final int BEFORE_SHOW = 0;
	public static final int AFTER_SHOW = 1;
	public static final int AFTER_FINISH = 2;
	public static final int AFTER_FINISH_OR_DISMISS = 3;

	private DisplayState() {
	}
}
