package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad network, which is not rebuilt here: no ad is ever fetched or shown. It
 * keeps the calls the app makes to its ad facade, so the screens run as they would with no ad
 * to fill the space.
 */
public final class AdManager {

	private AdManager() {
	}

	/** The content ad of a screen would go into this layout; the stand-in leaves it empty. */
	public static void attach(Activity activity, LinearLayout adLayout) {
	}

	/** A restarted screen would ask for a fresh content ad. */
	public static void resume() {
	}

	/** An interstitial has run its course. */
	public static void onInterstitialDone() {
	}

	/** A screen has stopped. */
	public static void onActivityStop(Activity activity) {
	}
}
