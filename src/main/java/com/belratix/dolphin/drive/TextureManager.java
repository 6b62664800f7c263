/*
 * Maps texture file names to integer keys, keeps a Texture per key, and fills textures with pixels
 * in the background. A name is first passed through urlForTexFile. texKeyForTexFile then turns it
 * into a key from its hashCode and starts a download, and downloadComplete later puts a fresh
 * Texture under that key. A dedicated loader thread drains queuedTextures in priority order and
 * fills each texture's pixelStore from a bundled resource, the download cache or the loading
 * image. Downloaded ".txt" files are parsed on a pool of worker threads into per-image
 * texture-coordinate rectangles. The garbage-collect methods unload textures based on how long ago
 * each was last used.
 */
package com.belratix.dolphin.drive;

import android.util.Log;

import com.belratix.app.model.GameContext;
import com.belratix.base.ConfigManager;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.DownloadManager;
import com.belratix.base.util.DownloadManager.Download;
import com.belratix.base.view.ImageLoader;
import com.belratix.base.view.ImageUtil;
import com.belratix.dolphin.drive.geometry.Rect;
import com.belratix.dolphin.drive.images.PixelBuffer;
import com.belratix.dolphin.drive.images.PixelBuffer.Header;
import com.belratix.dolphin.drive.images.PixelBufferBitMask;
import com.belratix.dolphin.drive.images.RawPixelData;
import com.belratix.dolphin.drive.images.Texture;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

/**
 * Implements both delegate interfaces so that ImageLoader and DownloadManager call back into this
 * object when pixels or downloads arrive.
 */
public class TextureManager implements ImageLoader.TextureDelegate, DownloadManager.DownloadDelegate {
	/**
	 * Used as the placeholder image for loadingTexture and as the last fallback source in
	 * forceTextureToLoad.
	 */
	public static final String LOADING_FILE = "itemLoading.s8i";
	/**
	 * A file named "empty" counts as invalid, so it maps to key 0 and never triggers a download.
	 */
	public static final String EMPTY_FILE = "empty";
	/**
	 * garbageCollect runs at most once per 5000 ms and unloads textures that have gone unused for
	 * more than 30 000 ms.
	 */
	public static final long GARBAGE_COLLECT_FREQUENCY = 5000;
	public static final long TIME_UNTIL_GARBAGE_COLLECT = 30 * 1000;
	public static final String kTexCoordsExtension = ".txt";
	/**
	 * Has five core and five maximum threads and an unbounded queue, so extra parse tasks wait in
	 * line rather than being rejected.
	 */
	private static ThreadPoolExecutor pool;
	private static final int MAX_WORKER_NUMBER = 5;
	/**
	 * Built eagerly, so loading this class also starts the loader thread and the worker pool.
	 */
	public static TextureManager instance = new TextureManager();

	private long lastGarbageCollectTime;
	private Texture loadingTexture;
	/**
	 * textureLoadTime and texturesLoadedThisFrame are only increased by the loader thread, and
	 * resetLoadTimer zeroes both.
	 */
	public long textureLoadTime;
	public long texturesLoadedThisFrame;

	/**
	 * texFileToTexKey and texKeyToTexFile are inverse maps that texKeyForTexFile always fills
	 * together.
	 */
	private HashMap<String, Integer> texFileToTexKey = new HashMap<String, Integer>();
	private HashMap<Integer, String> texKeyToTexFile = new HashMap<Integer, String>();
	/**
	 * Guarded by synchronizing on the map itself; every method that walks it or changes it holds
	 * that lock.
	 */
	private HashMap<Integer, Texture> texKeyToTexture = new HashMap<Integer, Texture>();
	private HashMap<String, Texture> pendingTextures = new HashMap<String, Texture>();
	/**
	 * Serves both as the set of pending work and as the monitor the loader thread waits on. As a
	 * set, a texture queued twice is loaded once.
	 */
	private HashSet<Texture> queuedTextures = new HashSet<Texture>();
	/**
	 * Holds one map of image name to Rect per file, published whole under this map's own lock.
	 */
	private StormHashMap texCoordsMap = new StormHashMap();

	/**
	 * Idle time in ms after which removeUnusedTextures unloads a texture when it is not forced.
	 */
	public final float TEXTURE_REMOVE_INTERVAL = 10 * 1000;

	private static String urlForTexFile(String fileName) {
		String ret = fileName;
		if (ConfigManager.instance().boolValue("ENV_DOLPHIN")) {
			if (!fileName.startsWith("http://"))
				ret = ImageUtil.itemImageUrlWithFileName(fileName);
		}

		return ret;
	}

	/**
	 * Does nothing once the texture has a GPU id or pixels. Otherwise it tries three sources, each
	 * only if the earlier ones left pixelStore null: the bundled resource when contentCdnVersion
	 * is "1020", the cached download, and finally LOADING_FILE.
	 */
	public void forceTextureToLoad(Texture texture) {
		if (texture.texID == 0 && texture.pixelStore == null) {
			// check if we should load the file bundled with app
			if(GameContext.instance().contentCdnVersion.equals("1020")) {
				texture.pixelStore = PixelBuffer.readS8iFromResource(texture
						.getFilePath(), texture.mask, texture.header);
			}

			if (texture.pixelStore == null) {
				String cacheFile = DownloadManager.instance().getCachedFile(
						texture.getFilePath());
				if (cacheFile != null) {
					texture.pixelStore = PixelBuffer.readS8iFromFile(cacheFile,
							texture.mask, texture.header);
				}
			}

			if (texture.pixelStore == null) {
				texture.pixelStore = PixelBuffer.readS8iFromResource(
						LOADING_FILE, texture.mask, texture.header);
			}

			texture.color_type = 1;
		}
	}

	/**
	 * Wakes the loader thread, which may be blocked in wait on this same set.
	 */
	public void queueTextureForLoading(Texture texture) {
		synchronized (queuedTextures) {
			queuedTextures.add(texture);
			queuedTextures.notify();
		}
	}

	public boolean textureIsQueued(Texture texture) {
		synchronized (queuedTextures) {
			return queuedTextures.contains(texture);
		}
	}

	/**
	 * Starts a new measuring window for the load counters.
	 */
	public void resetLoadTimer() {
		// the time is in milliseconds
		textureLoadTime = 0;
		texturesLoadedThisFrame = 0;
	}

	public boolean isQueuedTexturesEmpty() {
		synchronized (queuedTextures) {
			return queuedTextures.isEmpty();
		}
	}

	/**
	 * Creates the pool and starts a loader thread that loops forever. Each batch runs with the
	 * queuedTextures lock held, so queueTextureForLoading blocks until the batch ends.
	 */
	private TextureManager() {
		pool = new ThreadPoolExecutor(MAX_WORKER_NUMBER, MAX_WORKER_NUMBER,
				10L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		final Thread textureLoader = new Thread("TextureManager") {
			Vector<Texture> sortedTextures = new Vector<Texture>();

			Comparator<Texture> prioritySorter = new Comparator<Texture>() {
				public int compare(Texture a, Texture b) {
					// Sorts by descending loadPiority: with priorities 1 and 5, the one with 5
					// loads first.
					return b.loadPiority - a.loadPiority;
				}
			};

			public void run() {
				while (true) {
					synchronized (queuedTextures) {
						// Waiting inside a loop copes with spurious wakeups; interrupts and other
						// exceptions are swallowed and the wait resumes.
						while (queuedTextures.isEmpty()) {
							try {
								queuedTextures.wait();
							} catch (Exception e) {

							}
						}

						long startTimeMillis = System.currentTimeMillis();

						// add all the textures to a vector for sorting
						for (Texture texture : queuedTextures) {
							// Copying first lets the loop below remove entries from the HashSet
							// without modifying it while iterating it.
							sortedTextures.add(texture);
						}

						// sort the texture load pieority
						Collections.sort(sortedTextures, prioritySorter);

						// perform the texture laods
						for (Texture texture : sortedTextures) {
							forceTextureToLoad(texture);
							// Removed only after its load finishes.
							queuedTextures.remove(texture);
							texturesLoadedThisFrame++;
						}

						// clean out the sorted textures list
						sortedTextures.clear();

						// Adds the wall-clock time of this batch.
						textureLoadTime += System.currentTimeMillis() - startTimeMillis;
					}
				}
			}
		};

		// start the texture manager
		textureLoader.start();
	}

	/**
	 * Must run before textureForTexKey is used, because until then loadingTexture is null and
	 * unknown keys resolve to null. Cached textures are freed here but stay in the map.
	 */
	public void init() {
		loadingTexture = new Texture(urlForTexFile(LOADING_FILE), true);

		// Free all the previously cached textures
		synchronized (texKeyToTexture) {
			Set<Entry<Integer, Texture>> entrySet = texKeyToTexture.entrySet();
			for (Entry<Integer, Texture> entry : entrySet) {
				Texture texture = entry.getValue();
				texture.freeGraphicsCardImage();
				texture.freeLocalCopy();
			}
		}
	}

	/**
	 * Returns false only for names starting with "boy_" or "girl_".
	 */
	boolean shouldCacheTexture(String filename) {
		if (filename.startsWith("boy_") || filename.startsWith("girl_"))
			return false;
		return true;
	}

	/**
	 * The pending entry is removed even when pixels is null. When pixels exist, the old GPU image
	 * is freed before the upload and the current scene is marked dirty so it redraws.
	 */
	public void textureLoaded(String filename, RawPixelData pixels,
			PixelBufferBitMask mask, Header header) {
		Texture texture = pendingTextures.remove(filename);
		if (texture != null) {
			if (pixels != null) {
				texture.freeGraphicsCardImage();
				texture.createAndSendS8iTexture(pixels, mask, header);

				DriveEngine.currentScene.dirtyScene();
			}
		}
	}

	public String texFile(int texKey) {
		return texKeyToTexFile.get(texKey);
	}

	/**
	 * Clears texKeyToTexture and texFileToTexKey but leaves texKeyToTexFile. A later
	 * textureForTexKey on an old key therefore builds a new Texture from the remembered name.
	 */
	public void releaseResource() {
		synchronized (texKeyToTexture) {
			Set<Entry<Integer, Texture>> entrySet = texKeyToTexture.entrySet();
			for (Entry<Integer, Texture> entry : entrySet) {
				Texture texture = entry.getValue();
				texture.freeGraphicsCardImage();
				texture.freeLocalCopy();
			}

			texKeyToTexture.clear();
			texFileToTexKey.clear();
		}
	}

	/**
	 * Null, "" and "empty" are rejected.
	 */
	private boolean isValidTextureFile(String texFile) {
		if (texFile == null || texFile.length() == 0
				|| texFile.equals(EMPTY_FILE))
			return false;

		return true;
	}

	/**
	 * Getting the key registers the file and starts its download, and textureForTexKey creates the
	 * Texture. The assertion fails for an invalid name, because key 0 resolves to loadingTexture.
	 */
	public void preloadTexture(String texturePath, int priority) {
		int texKey = this.texKeyForTexFile(texturePath);
		Texture texture = textureForTexKey(texKey);

		Assert.assertTrue("TextureManager::preloadTexture failed: loading texture should never be fetched!",
				texture != loadingTexture);
		texture.loadPiority = priority;
	}

	/**
	 * Only the first request for a name creates a key and starts a download. The key is
	 * String.hashCode of the converted name, and an invalid name such as "empty" yields 0.
	 */
	public int texKeyForTexFile(String origTexFile) {

		if (!isValidTextureFile(origTexFile))
			return 0;

		String texFile = urlForTexFile(origTexFile);

		// find out if a key already exists for the texFile
		Integer texKey = texFileToTexKey.get(texFile);
		if (texKey == null) {
			texKey = texFile.hashCode();
			texFileToTexKey.put(texFile, texKey);
			texKeyToTexFile.put(texKey, texFile);

			load(texFile, texKey);
		}
		return texKey;
	}

	/**
	 * Becomes true once textureForTexKey or downloadComplete has stored a Texture for the key.
	 */
	public boolean textureExistsForKey(int texKey) {
		synchronized (texKeyToTexture) {
			return texKeyToTexture.get(texKey) != null;
		}
	}

	/**
	 * Lazily creates and stores a Texture for any key whose file name is known. A key with no
	 * known name gets the shared loadingTexture, which is never stored.
	 */
	public Texture textureForTexKey(int texKey) {
		synchronized (texKeyToTexture) {
			Texture texture = texKeyToTexture.get(texKey);
			if (texture == null) {
				String urlForTexFile = texFile(texKey);
				if (urlForTexFile == null) {
					texture = loadingTexture;
				} else {
					texture = new Texture(urlForTexFile, true);
					texKeyToTexture.put(texKey, texture);
				}
			}
			return texture;
		}
	}

	/**
	 * Falls back to the loading texture when the key has none.
	 */
	public boolean use(int texKey) {
		return use(texKey, true);
	}

	/**
	 * Returns false only when the key resolves to the loading texture and the caller refused it.
	 * Otherwise it returns the result of Texture.use.
	 */
	public boolean use(int texKey, boolean useLoadingTextureIfNone) {
		Texture texture = textureForTexKey(texKey);
		// textureForTexKey returns loadingTexture for a key with no texture (null before init).
		if (texture == null || texture == loadingTexture) {
			texture = loadingTexture;
			if (!useLoadingTextureIfNone)
				return false;
		}

		return texture.use();
	}

	/**
	 * Loads synchronously on the calling thread, bypassing the queue and its priority order.
	 */
	public void forceLoad(int texKey) {
		Texture texture = textureForTexKey(texKey);
		if (texture != null) {
			forceTextureToLoad(texture);
		}
	}

	public void forceLoad(String texFile) {
		int texKey = this.texKeyForTexFile(texFile);
		forceLoad(texKey);
	}

	/**
	 * lastGarbageCollectTime starts at 0, so the first call always scans.
	 */
	public void garbageCollect() {
		long nowTime = System.currentTimeMillis();
		if (nowTime - lastGarbageCollectTime < GARBAGE_COLLECT_FREQUENCY)
			return;

		synchronized (texKeyToTexture) {
			Set<Entry<Integer, Texture>> entrySet = texKeyToTexture.entrySet();
			for (Entry<Integer, Texture> entry : entrySet) {
				Texture texture = entry.getValue();
				if (nowTime - texture.lastUsedTime > TIME_UNTIL_GARBAGE_COLLECT) {
					texture.unload();
				}
			}
		}
		lastGarbageCollectTime = nowTime;
	}

	/**
	 * Unloads every stored texture whatever its last use, and resets the throttle so
	 * garbageCollect then waits another 5 s.
	 */
	public void forceGarbageCollect(){
		long nowTime = System.currentTimeMillis();

		synchronized (texKeyToTexture) {
			Set<Entry<Integer, Texture>> entrySet = texKeyToTexture.entrySet();
			for (Entry<Integer, Texture> entry : entrySet) {
				Texture texture = entry.getValue();
					texture.unload();

			}
		}
		lastGarbageCollectTime = nowTime;
	}
	
	/**
	 * With forceClear, every texture is unloaded. Otherwise only textures that are still loaded
	 * and idle for over 10 s are unloaded. Entries stay in the map either way.
	 */
	public void removeUnusedTextures(boolean forceClear) {
		synchronized (texKeyToTexture) {
			Collection<Texture> textures = texKeyToTexture.values();

			for (Texture texture : textures) {
				if (forceClear
						|| (texture.unloaded == false && (System
								.currentTimeMillis() - texture.lastUsedTime) > TEXTURE_REMOVE_INTERVAL)) {
					texture.unload();
				}
			}
		}
	}
	

	/**
	 * Runs on a pool thread. The file holds a frame count, then a pair of lines per frame: the
	 * image name, then "x y w h". A short file or a line with fewer than four values ends the loop
	 * early, and the partial map is still stored. A parse error logs and stores nothing.
	 */
	private void processTexDownload(Download download) {
		String filename = download.filename;

		StormHashMap texCoords = new StormHashMap();
		// Read the texture coordinates file
		// Read texture coords file from cache
		try (InputStream is = DownloadManager.instance().getIuputStream(download)) {
			if (is != null) {
				BufferedReader br = new BufferedReader(
						new InputStreamReader(is), 4 * 1024);
				String line;

				// Read number of frames
				line = br.readLine();
				// An empty file makes readLine return null, and parseInt(null) throws
				// NumberFormatException, which is caught below.
				int numFrames = Integer.parseInt(line);

				// Read each frame
				for (int i = 0; i < numFrames; i++) {
					String imageName;
					String textCoord;

					imageName = br.readLine();
					textCoord = br.readLine();

					if (imageName == null || textCoord == null)
						break;

					// Splits on single spaces; "0.1 0.2 0.3 0.4" gives a Rect at x 0.1, y
					// 1-(0.2+0.4)=0.4, width 0.3, height 0.4.
					String[] values = textCoord.split(" ");
					if (values.length < 4)
						break;

					float xPos = Float.parseFloat(values[0]);
					float yPos = Float.parseFloat(values[1]);
					float width = Float.parseFloat(values[2]);
					float height = Float.parseFloat(values[3]);

					// y pos must be inversed.
					Rect textCoordRect = new Rect(xPos, 1 - (yPos + height),
							width, height);

					texCoords.put(imageName, textCoordRect);
				}

				synchronized (texCoordsMap) {
					texCoordsMap.put(filename, texCoords);
				}
			} else {
				// Unable to download the file....
				return;
			}

		} catch (IOException e) {
			Log.e("Storm8", "Fail to read file:" + filename, e);
		} catch (NumberFormatException e) {
			Log.e("Storm8", "Unable to parse value.", e);
		}
	}

	// If the texture coordinates is not ready, return null;
	public StormHashMap texCoordsFromFile(String animationFileName) {
		// Returns null until a pool thread has parsed the file, so callers must ask again later.
		StormHashMap cachedTexCoords;

		synchronized (texCoordsMap) {
			cachedTexCoords = (StormHashMap) texCoordsMap
					.get(animationFileName);
			if (cachedTexCoords != null)
				return cachedTexCoords;
		}

		String filename = ImageUtilExtensions
				.animationUrlWithFileName(animationFileName);

		DownloadManager downloadManager = DownloadManager.instance();
		// A download is requested only if DownloadManager has not started one for this URL, so
		// repeated calls while parsing is pending just return null.
		if (downloadManager.isDownloadStarted(filename) == false) {
			downloadManager.loadFile(filename, this);
			synchronized (texCoordsMap) {
				cachedTexCoords = (StormHashMap) texCoordsMap
						.get(animationFileName);
			}
		}

		return cachedTexCoords;
	}
	
	/**
	 * A known file is downloaded again under its existing key; an unknown one is registered
	 * through texKeyForTexFile, which also loads it.
	 */
	public void load(String origTexFile) {
		String texFile = urlForTexFile(origTexFile);
		if (texFileToTexKey.containsKey(texFile)) {
			Integer texKey = texFileToTexKey.get(texFile);
			load(origTexFile, texKey);
		} else {
			texKeyForTexFile(texFile);
		}
	}

	/**
	 * Attaches the key to the download so that downloadComplete can tell which texture it belongs
	 * to.
	 */
	private void load(String origTexFile, Integer texKey) {
		String texFile = urlForTexFile(origTexFile);
		StormHashMap data = new StormHashMap();
		data.put("texKey", texKey);

		DownloadManager.instance().loadFile(texFile, this, data);
	}

	/**
	 * Downloads started without data, such as coordinate files from texCoordsFromFile, leave
	 * texKey at 0 and skip the texture swap. The extension test ignores case, so ".TXT" also gets
	 * parsed.
	 */
	public void downloadComplete(final Download download) {
		StormHashMap data = (StormHashMap) download.data(this);
		Integer texKey = 0;
		if (data != null)
			texKey = data.getInt("texKey");

		if (texKey != 0) {
			synchronized (texKeyToTexture) {
				// Replaces any Texture already stored for this key with a new one built from the
				// download URL, and frees the old one.
				Texture oldTexture = texKeyToTexture.put(texKey, new Texture(download.url, true));
				if (oldTexture != null)
					oldTexture.unload();
			}
		}

		// Texture coordinate files are parsed in the background.
		String filename = download.filename;
		if (filename != null) {
			String extension = filename.substring(filename
					.lastIndexOf('.'), filename.length());

			if (extension.equalsIgnoreCase(kTexCoordsExtension)) {
				pool.execute(new Runnable() {
					@Override
					public void run() {
						processTexDownload(download);
					}
				});
			}
		}
	}

	/**
	 * Counts only textures stored in the map, so loadingTexture is excluded. Integer division
	 * rounds down: 3000 bytes gives "2 KB".
	 */
	public String memoryUsed() {
		long bytes = 0;
		synchronized (texKeyToTexture) {
			for (Texture texture : texKeyToTexture.values()) {
				if (texture.pixelStore != null)
					bytes += texture.pixelStore.bytes.length;
			}
		}
		return bytes / 1024 + " KB";
	}
}
