/*
 * Drives the shared TextureManager end to end against a local HTTP server that serves stubs/cdn.
 * For each name it registers the file, waits for the download, and polls use until the texture is
 * bound. It then prints the texture's size and source, a preload priority, a parsed coordinate
 * file and the memory in use.
 */
package com.belratix.dolphin.drive;

import com.belratix.dolphin.drive.geometry.Rect;
import com.belratix.dolphin.drive.images.Texture;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ContentCdn;

/**
 * The example: plays the host's part against the content CDN's stand-in serving stubs/cdn.
 * Run it with: mvn test -Dtest=TextureManagerExample
 */
@RunWith(RobolectricTestRunner.class)
public class TextureManagerExample {
	@Test
	public void run() throws Exception {
		// ContentCdn listens on the host and port of ITEM_IMAGE_URL, so the manager's downloads
		// reach this folder.
		HttpServer cdn = ContentCdn.start("stubs/cdn");
		TextureManager manager = TextureManager.instance;
		manager.init();

		// The empty name maps to key 0, the loading placeholder, which the existence wait below
		// skips.
		for (String name : new String[] { "red.s8i", "green.s8i", "blue.s8i", "" }) {
			int texKey = manager.texKeyForTexFile(name);
			System.out.println("texKeyForTexFile(\"" + name + "\") = " + texKey + ", texFile = " + manager.texFile(texKey));
			while (texKey != 0 && !manager.textureExistsForKey(texKey))
				Thread.sleep(10);
			// use returns false until the texture's pixels are loaded, so it is polled.
			while (!manager.use(texKey))
				Thread.sleep(10);
			Texture texture = manager.textureForTexKey(texKey);
			System.out.println("  use: bound as GL texture " + texture.texID + ", " + texture.header.width + "x"
					+ texture.header.height + " from " + texture.getFilePath());
		}

		manager.preloadTexture("red.s8i", 5);
		System.out.println("preloadTexture(\"red.s8i\", 5): loadPiority = "
				+ manager.textureForTexKey(manager.texKeyForTexFile("red.s8i")).loadPiority);

		// Null until the file has been fetched and parsed.
		while (manager.texCoordsFromFile("hero.txt") == null)
			Thread.sleep(10);
		System.out.println("texCoordsFromFile(\"hero.txt\"):");
		manager.texCoordsFromFile("hero.txt").forEach((frame, value) -> {
			Rect rect = (Rect) value;
			System.out.println("  " + frame + ": x " + rect.x + ", y " + rect.y + ", " + rect.width + " x " + rect.height);
		});
		System.out.println("memoryUsed() = " + manager.memoryUsed());
		// A delay of 0 stops the server without waiting for open exchanges.
		cdn.stop(0);
	}
}
