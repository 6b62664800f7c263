/*
 * Builds an animation URL by appending the file name to the configured ANIMATION_URL.
 */
package com.belratix.dolphin.utilities;

import com.belratix.base.ConfigManager;

public class ImageUtilExtensions {
	public static String animationUrlWithFileName(String fileName) {
		return ConfigManager.instance().stringValue("ANIMATION_URL") + fileName;
	}
}
