package com.belnolia.mitone;

public class ColorUtils {
	/**
	 * A colour as #AARRGGBB, e.g. -1 gives #FFFFFFFF.
	 */
	public static String toHexEncoding(int color) {
		return String.format("#%08X", color);
	}
}
