/*
 * Checks TextureManager's key mapping, downloads, loading queue, coordinate files and unloading
 * against a local HTTP server that serves src/test/resources/cdn. Downloads and loads finish on
 * background threads, so the tests poll through await. One manager is shared by every test and is
 * initialised once, so each test uses its own file names to keep keys apart.
 */
package com.belratix.dolphin.drive;

import static org.junit.Assert.*;

import com.belratix.app.model.GameContext;
import com.belratix.base.util.DownloadManager;
import com.belratix.base.view.ImageUtil;
import com.belratix.dolphin.drive.geometry.Rect;
import com.belratix.dolphin.drive.images.Texture;
import com.sun.net.httpserver.HttpServer;

import junit.framework.AssertionFailedError;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import server.ContentCdn;

@RunWith(RobolectricTestRunner.class)
public class TextureManagerTest {
	/**
	 * The shared singleton: state left by one test, such as stored textures, can be seen by the
	 * next.
	 */
	private static final TextureManager manager = TextureManager.instance;
	private static HttpServer cdn;

	@BeforeClass
	public static void start() throws Exception {
		cdn = ContentCdn.start("src/test/resources/cdn");
		manager.init();
	}

	@AfterClass
	public static void stop() {
		cdn.stop(0);
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 500 polls of 10 ms each, about 5 s. The final check runs once more, so a condition
		// that turns true late still passes.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
			Thread.sleep(10);
		assertTrue(condition.getAsBoolean());
	}

	// Registers the file and waits until its download has stored a Texture for it.
	private static int downloaded(String name) throws InterruptedException {
		// Registering the key also starts the download. A stored Texture for the key marks that
		// the download has completed.
		int texKey = manager.texKeyForTexFile(name);
		await(() -> manager.textureExistsForKey(texKey));
		return texKey;
	}

	private static Texture loaded(String name) throws InterruptedException {
		int texKey = downloaded(name);
		// Reads the downloaded pixels at once, so the returned texture can be bound without
		// waiting for the queue.
		manager.forceLoad(texKey);
		return manager.textureForTexKey(texKey);
	}

	@Test
	public void initMakesThePlaceholderAndFreesCachedTextures() throws Exception {
		Texture texture = loaded("start.s8i");
		assertTrue(texture.use());
		// A second init frees the GPU texture and local pixels of the textures already held, and
		// leaves key 0 mapped to LOADING_FILE.
		manager.init();
		assertEquals(0, texture.texID);
		assertNull(texture.pixelStore);
		assertTrue(manager.textureForTexKey(0).getFilePath().endsWith(TextureManager.LOADING_FILE));
	}

	@Test
	public void texKeyIsTheHashOfTheResolvedUrl() {
		String url = ImageUtil.itemImageUrlWithFileName("register.s8i");
		int texKey = manager.texKeyForTexFile("register.s8i");
		// The key is the String hash of ITEM_IMAGE_URL + name, and texFile maps it back.
		assertEquals(url.hashCode(), texKey);
		assertEquals(url, manager.texFile(texKey));
		assertTrue(DownloadManager.instance().isDownloadStarted(url));
		// A name that is already a full URL gives the same key, so the prefix is not added twice.
		assertEquals(texKey, manager.texKeyForTexFile(url));
		// Null, empty and EMPTY_FILE all map to key 0.
		assertEquals(0, manager.texKeyForTexFile(null));
		assertEquals(0, manager.texKeyForTexFile(""));
		assertEquals(0, manager.texKeyForTexFile(TextureManager.EMPTY_FILE));
	}

	@Test
	public void downloadCompleteStoresATextureForTheKey() throws Exception {
		int texKey = downloaded("download.s8i");
		assertEquals(manager.texFile(texKey), manager.textureForTexKey(texKey).getFilePath());
	}

	@Test
	public void textureForTexKeyIsMadeOnFirstCallAndKept() throws Exception {
		int texKey = downloaded("lookup.s8i");
		// Drops the stored textures; the next lookup makes a new one from texFile.
		manager.releaseResource();
		assertFalse(manager.textureExistsForKey(texKey));
		Texture texture = manager.textureForTexKey(texKey);
		assertSame(texture, manager.textureForTexKey(texKey));
		assertTrue(manager.textureExistsForKey(texKey));
		assertEquals(manager.texFile(texKey), texture.getFilePath());
		// unknown keys give the placeholder, which is not stored
		assertSame(manager.textureForTexKey(1), manager.textureForTexKey(2));
		assertFalse(manager.textureExistsForKey(1));
	}

	@Test
	public void useBindsTheTextureOnceItsPixelsAreLoaded() throws Exception {
		int texKey = downloaded("use.s8i");
		await(() -> manager.use(texKey));
		assertNotEquals(0, manager.textureForTexKey(texKey).texID);
		// The cached download of use.s8i is 2 pixels wide.
		assertEquals(2, manager.textureForTexKey(texKey).header.width);
		// Unknown key 1 has nothing to bind.
		assertFalse(manager.use(1, false));
	}

	@Test
	public void forceLoadReadsTheDownloadedPixels() throws Exception {
		int texKey = downloaded("force.s8i");
		manager.forceLoad("force.s8i");
		assertEquals(2, manager.textureForTexKey(texKey).header.width);
	}

	private static Texture forcedToLoad(String url) {
		Texture texture = new Texture(url, true);
		manager.forceTextureToLoad(texture);
		return texture;
	}

	@Test
	public void forceTextureToLoadTriesTheBundledFileThenTheCacheThenThePlaceholder() throws Exception {
		String url = manager.texFile(downloaded("red.s8i"));
		// With "1020" the bundled class-path copy (width 1) is read. With an empty version the
		// cached download (width 2) is read. A URL with neither falls back to the placeholder
		// (width 4).
		GameContext.instance().contentCdnVersion = "1020";
		assertEquals(1, forcedToLoad(url).header.width);
		GameContext.instance().contentCdnVersion = "";
		assertEquals(2, forcedToLoad(url).header.width);
		assertEquals(4, forcedToLoad(ImageUtil.itemImageUrlWithFileName("none.s8i")).header.width);
	}

	private static Texture recorded(String name, int priority, List<String> order) {
		// getFilePath is called when the loader reads a texture, so overriding it records the load
		// order.
		Texture texture = new Texture(name, true) {
			@Override
			public String getFilePath() {
				order.add(name);
				return name;
			}
		};
		texture.loadPiority = priority;
		return texture;
	}

	@Test
	public void queuedTexturesLoadHighestPriorityFirst() throws Exception {
		List<String> order = new Vector<String>();
		Texture low = recorded("low", 1, order);
		Texture high = recorded("high", 9, order);
		// This texture's getFilePath queues low and high while the loader is busy with it.
		manager.queueTextureForLoading(new Texture("first", true) {
			@Override
			public String getFilePath() {
				// queued while the loader holds the queue, so both load in its next batch
				manager.queueTextureForLoading(low);
				manager.queueTextureForLoading(high);
				return "first";
			}
		});
		await(() -> order.size() == 2);
		// The loader takes priority 9 before priority 1.
		assertEquals(List.of("high", "low"), order);
		assertFalse(manager.textureIsQueued(low));
		assertTrue(manager.isQueuedTexturesEmpty());
		assertNotNull(low.pixelStore);
	}

	@Test
	public void preloadTextureSetsThePriorityOfValidPathsOnly() throws Exception {
		int texKey = downloaded("preload.s8i");
		manager.preloadTexture("preload.s8i", 7);
		assertEquals(7, manager.textureForTexKey(texKey).loadPiority);
		// An empty path fails with JUnit's AssertionFailedError instead of setting a priority.
		assertThrows(AssertionFailedError.class, () -> manager.preloadTexture("", 7));
	}

	@Test
	public void loadDownloadsAKnownFileAgain() throws Exception {
		int texKey = downloaded("reload.s8i");
		Texture before = manager.textureForTexKey(texKey);
		manager.load("reload.s8i");
		// load fetches the file again, and completion stores a new Texture object for the same
		// key.
		await(() -> manager.textureForTexKey(texKey) != before);
	}

	@Test
	public void texCoordsArriveOnceTheFileIsParsed() throws Exception {
		// The first call finds nothing and starts the fetch and parse.
		assertNull(manager.texCoordsFromFile("hero.txt"));
		await(() -> manager.texCoordsFromFile("hero.txt") != null);
		Rect walk = (Rect) manager.texCoordsFromFile("hero.txt").get("walk_2");
		// These are the walk_2 values as stored in hero.txt.
		assertEquals(0.125f, walk.x, 0);
		assertEquals(0.625f, walk.y, 0);
		assertEquals(0.5f, walk.width, 0);
		assertEquals(0.125f, walk.height, 0);
	}

	@Test
	public void badCoordinateFilesStoreWhatTheyCan() throws Exception {
		// none.txt is absent, so the server answers 404. bad.txt has an unparsable value. cut.txt
		// is truncated after walk_1.
		manager.texCoordsFromFile("none.txt");
		manager.texCoordsFromFile("bad.txt");
		manager.texCoordsFromFile("cut.txt");
		await(() -> manager.texCoordsFromFile("cut.txt") != null);
		assertEquals(Set.of("walk_1"), manager.texCoordsFromFile("cut.txt").keySet());
		await(() -> !ShadowLog.getLogsForTag("Storm8").isEmpty());
		// The parse failure is logged under the tag Storm8.
		assertEquals("Unable to parse value.", ShadowLog.getLogsForTag("Storm8").get(0).msg);
		// A file with a bad value stores no map, while cut.txt keeps the entries read before its
		// end.
		assertNull(manager.texCoordsFromFile("bad.txt"));
		assertNull(manager.texCoordsFromFile("none.txt"));
	}

	@Test
	public void garbageCollectionUnloadsIdleTextures() throws Exception {
		Texture idle = loaded("idle.s8i");
		Texture fresh = loaded("fresh.s8i");
		long now = System.currentTimeMillis();
		// Idle for 31 s against a texture used just now: only the idle one is expected to be
		// unloaded.
		idle.lastUsedTime = now - 31000;
		fresh.lastUsedTime = now;
		manager.garbageCollect();
		assertTrue(idle.unloaded);
		assertNull(idle.pixelStore);
		assertFalse(fresh.unloaded);

		fresh.lastUsedTime = now - 31000;
		manager.garbageCollect(); // at most every 5 s
		assertFalse(fresh.unloaded);
		// Unloads idle textures at once, without the interval check that garbageCollect applies.
		manager.removeUnusedTextures(false);
		assertTrue(fresh.unloaded);

		manager.forceLoad("fresh.s8i");
		fresh.use();
		// After use, the texture counts as recent, so the non-forced pass keeps its pixels.
		manager.removeUnusedTextures(false);
		assertNotNull(fresh.pixelStore);
		// The forced pass frees the pixels even of a recently used texture, and so does
		// forceGarbageCollect below.
		manager.removeUnusedTextures(true);
		assertNull(fresh.pixelStore);
		manager.forceLoad("fresh.s8i");
		manager.forceGarbageCollect();
		assertNull(fresh.pixelStore);

		int texKey = manager.texKeyForTexFile("idle.s8i");
		manager.releaseResource();
		assertFalse(manager.textureExistsForKey(texKey));
		// releaseResource keeps the key-to-URL mapping even though the Texture is gone.
		assertEquals(idle.getFilePath(), manager.texFile(texKey));
	}

	@Test
	public void theLoaderThreadCountsItsLoadsAndTime() throws Exception {
		// Zeroes texturesLoadedThisFrame and textureLoadTime, so the single load below is all they
		// count.
		manager.resetLoadTimer();
		manager.queueTextureForLoading(new Texture("slow", true) {
			@Override
			public String getFilePath() {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
				return "slow";
			}
		});
		await(manager::isQueuedTexturesEmpty);
		assertEquals(1, manager.texturesLoadedThisFrame);
		// The 50 ms sleep inside getFilePath falls within the measured load time.
		assertTrue(manager.textureLoadTime >= 50);
	}

	@Test
	public void memoryUsedCountsThePixelsOfHeldTextures() throws Exception {
		manager.releaseResource();
		// With no textures held, the pixel total is 0 KB.
		assertEquals("0 KB", manager.memoryUsed());
		manager.forceLoad(downloaded("big.s8i"));
		// Only big.s8i's loaded pixels are counted here.
		assertEquals("4 KB", manager.memoryUsed());
	}
}
