/*
 * Declares the callback that receives a file's decoded pixels, its alpha mask and its size header.
 */
package com.belratix.base.view;

import com.belratix.dolphin.drive.images.PixelBuffer.Header;
import com.belratix.dolphin.drive.images.PixelBufferBitMask;
import com.belratix.dolphin.drive.images.RawPixelData;

public class ImageLoader {
	public interface TextureDelegate {
		void textureLoaded(String filename, RawPixelData pixels, PixelBufferBitMask mask, Header header);
	}
}
