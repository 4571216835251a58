package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

/**
 * The largest bitmap a hardware canvas can draw, as MaxTextureSizeLinearLayout reads it.
 */
public class BitmapLimits {
	public static int maxWidth;
	public static int maxHeight;
}
