/*
 * Builds an item image URL by appending the file name to the configured ITEM_IMAGE_URL.
 */
package com.belratix.base.view;

import com.belratix.base.ConfigManager;

public class ImageUtil {
	public static String itemImageUrlWithFileName(String fileName) {
		return ConfigManager.instance().stringValue("ITEM_IMAGE_URL") + fileName;
	}
}
