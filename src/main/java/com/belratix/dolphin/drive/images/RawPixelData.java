package com.belratix.dolphin.drive.images;

/**
 * Decoded pixels, four bytes (RGBA) each.
 */
public class RawPixelData {
	public final byte[] bytes;

	public RawPixelData(byte[] bytes) {
		this.bytes = bytes;
	}
}
