package com.daldanix.beem.utils;

import android.os.Build;

public class Utils {

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * Removes the emoji skin-tone modifiers U+1F3FB to U+1F3FF, so a toned emoji shows in its
	 * default tone. Null gives null.
	 */
	public static String RemoveFitzpatrickModifiers(String text) {
		if (text == null) {
			return null;
		}
		// The modifiers lie outside the BMP, so each is one surrogate pair in the string.
		return text.replaceAll("[\\x{1F3FB}-\\x{1F3FF}]", "");
	}
}
