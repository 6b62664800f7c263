package com.belratix.dolphin.drive.images;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads .s8i images. The format: width and height as big-endian ints, then width * height pixels of
 * four bytes each, RGBA, row by row.
 */
public class PixelBuffer {
	public static class Header {
		public int width;
		public int height;
	}

	// Reads the image bundled on the class path under the last path segment of name.
	public static RawPixelData readS8iFromResource(String name, PixelBufferBitMask mask, Header header) {
		InputStream is = PixelBuffer.class.getResourceAsStream("/" + name.substring(name.lastIndexOf('/') + 1));
		return is == null ? null : readS8i(is, mask, header);
	}

	public static RawPixelData readS8iFromFile(String path, PixelBufferBitMask mask, Header header) {
		try {
			return readS8i(new FileInputStream(path), mask, header);
		} catch (IOException e) {
			return null;
		}
	}

	private static RawPixelData readS8i(InputStream is, PixelBufferBitMask mask, Header header) {
		try (DataInputStream in = new DataInputStream(is)) {
			int width = in.readInt();
			int height = in.readInt();
			byte[] bytes = new byte[width * height * 4];
			in.readFully(bytes);

			header.width = width;
			header.height = height;
			mask.clear();
			for (int i = 0; i < width * height; i++) {
				if (bytes[i * 4 + 3] != 0)
					mask.set(i);
			}
			return new RawPixelData(bytes);
		} catch (IOException e) {
			return null;
		}
	}
}
