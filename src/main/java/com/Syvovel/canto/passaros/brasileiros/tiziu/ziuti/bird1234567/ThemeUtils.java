package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from themes for the screens' music controls: the toolbar theme's text colours
 * tint the controls, the theme's primary colour marks an active mode.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The resource id a theme attribute points at (e.g. R.attr.toolbar_theme), 0 if none. */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The context with the given theme laid over its own. */
	public static Context getThemedContext(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	/** The theme's primary text colour. */
	public static int getTextColor(Context themed) {
		return attrColor(themed, android.R.attr.textColorPrimary, Color.BLACK);
	}

	/** The theme's secondary text colour, or the fallback when the theme has none. */
	public static int getInactiveColor(Context themed, int fallback) {
		return attrColor(themed, android.R.attr.textColorSecondary, fallback);
	}

	/** The colour a theme attribute (e.g. R.attr.colorPrimary) gives, 0 if none. */
	public static int resolveColor(Context context, int attr) {
		return attrColor(context, attr, 0);
	}

	private static int attrColor(Context context, int attr, int fallback) {
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		try {
			return values.getColor(0, fallback);
		} finally {
			values.recycle();
		}
	}
}
