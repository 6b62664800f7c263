package com.belratix.dolphin.drive.images;

import android.opengl.GLES20;

import com.belratix.dolphin.drive.TextureManager;
import com.belratix.dolphin.drive.images.PixelBuffer.Header;

import java.nio.ByteBuffer;

/**
 * An image to draw with: its pixels in memory and its texture on the graphics card.
 */
public class Texture {
	public int texID;
	public RawPixelData pixelStore;
	public PixelBufferBitMask mask = new PixelBufferBitMask();
	public Header header = new Header();
	public int color_type;
	public int loadPiority;
	public long lastUsedTime;
	public boolean unloaded;

	private final String filePath;
	// Keep the pixels in memory after sending them to the graphics card.
	private final boolean keepLocalCopy;

	public Texture(String filePath, boolean keepLocalCopy) {
		this.filePath = filePath;
		this.keepLocalCopy = keepLocalCopy;
	}

	public String getFilePath() {
		return filePath;
	}

	// Binds the texture for drawing. Without pixels it is queued for loading and nothing is bound.
	public boolean use() {
		lastUsedTime = System.currentTimeMillis();
		if (texID != 0) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texID);
		} else if (pixelStore != null) {
			createAndSendS8iTexture(pixelStore, mask, header);
		} else {
			TextureManager.instance.queueTextureForLoading(this);
			return false;
		}
		return true;
	}

	public void createAndSendS8iTexture(RawPixelData pixels, PixelBufferBitMask mask, Header header) {
		int[] ids = new int[1];
		GLES20.glGenTextures(1, ids, 0);
		texID = ids[0];
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texID);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, header.width, header.height, 0,
				GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(pixels.bytes));

		pixelStore = keepLocalCopy ? pixels : null;
		this.mask = mask;
		this.header = header;
		unloaded = false;
	}

	public void freeGraphicsCardImage() {
		if (texID != 0)
			GLES20.glDeleteTextures(1, new int[] { texID }, 0);
		texID = 0;
	}

	public void freeLocalCopy() {
		pixelStore = null;
	}

	public void unload() {
		freeGraphicsCardImage();
		freeLocalCopy();
		unloaded = true;
	}
}
