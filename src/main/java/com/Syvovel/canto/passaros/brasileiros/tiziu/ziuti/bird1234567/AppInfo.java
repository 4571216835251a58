package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.content.Context;

/**
 * The app's name, which the screens share when no track is named: getAppNameId gives the
 * resource id of the app's label, getAppName the name it stands for.
 */
public final class AppInfo {

	private AppInfo() {
	}

	/** The string resource id of the app's label in the manifest. */
	public static int getAppNameId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The app's name from the string resource id getAppNameId gave. */
	public static String getAppName(Context context, int resId) {
		return context.getString(resId);
	}
}
