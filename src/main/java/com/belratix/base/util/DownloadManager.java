/*
 * Runs each HTTP fetch on its own thread, writes the body to a cache file whose name is the
 * URL-encoded URL, and then calls the delegates that asked for that URL. loadFile and fetch use
 * runningDownloads as their shared lock. A request for a URL that is still in flight adds its
 * delegate to that Download. fetch removes the entry before it notifies anyone, so a later request
 * for the same URL starts a new fetch.
 */
package com.belratix.base.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map.Entry;

/**
 * Fetches files over HTTP on background threads into a cache folder, and tells each delegate when its
 * fetch ends, also when it failed.
 */
public class DownloadManager {
	private static DownloadManager instance;
	private final File cacheFolder = new File(System.getProperty("java.io.tmpdir"), "downloads");
	/**
	 * Never cleared, so isDownloadStarted stays true after a fetch ends.
	 */
	private final HashSet<String> startedUrls = new HashSet<String>();
	private final HashMap<String, Download> runningDownloads = new HashMap<String, Download>();

	public interface DownloadDelegate {
		void downloadComplete(Download download);
	}

	public static class Download {
		public final String url;
		public final String filename;
		/**
		 * Keyed by delegate, so a delegate that registers twice is notified once, with the latest
		 * data, in the order of its first registration.
		 */
		private final LinkedHashMap<DownloadDelegate, Object> delegates = new LinkedHashMap<DownloadDelegate, Object>();

		Download(String url) {
			this.url = url;
			this.filename = url.substring(url.lastIndexOf('/') + 1);
		}

		// What the delegate passed to loadFile, or null.
		public Object data(DownloadDelegate delegate) {
			return delegates.get(delegate);
		}
	}

	public static synchronized DownloadManager instance() {
		if (instance == null)
			instance = new DownloadManager();
		return instance;
	}

	public boolean isDownloadStarted(String url) {
		synchronized (runningDownloads) {
			return startedUrls.contains(url);
		}
	}

	public void loadFile(String url, DownloadDelegate delegate) {
		loadFile(url, delegate, null);
	}

	// A request for a URL that is being fetched joins that fetch.
	public void loadFile(String url, DownloadDelegate delegate, Object data) {
		synchronized (runningDownloads) {
			startedUrls.add(url);
			if (!runningDownloads.containsKey(url)) {
				Download download = new Download(url);
				runningDownloads.put(url, download);
				// The thread starts inside the lock, but fetch cannot remove the entry until this
				// block ends, so it always sees the delegate put below.
				new Thread(() -> fetch(download), "Download").start();
			}
			runningDownloads.get(url).delegates.put(delegate, data);
		}
	}

	private void fetch(Download download) {
		File file = cacheFile(download.url);
		try (InputStream is = new URL(download.url).openStream()) {
			cacheFolder.mkdirs();
			Files.copy(is, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			// A failed fetch leaves no cache file, so getCachedFile returns null for it, yet the
			// delegates are still notified below.
			file.delete();
		}

		synchronized (runningDownloads) {
			runningDownloads.remove(download.url);
		}
		// The entry is gone from runningDownloads by now, so no new delegate can join this
		// Download and the loop reads a fixed set.
		for (Entry<DownloadDelegate, Object> entry : download.delegates.entrySet())
			entry.getKey().downloadComplete(download);
	}

	private File cacheFile(String url) {
		return new File(cacheFolder, URLEncoder.encode(url, StandardCharsets.UTF_8));
	}

	// The path of the url's downloaded file, or null.
	public String getCachedFile(String url) {
		File file = cacheFile(url);
		return file.exists() ? file.getPath() : null;
	}

	public InputStream getIuputStream(Download download) throws IOException {
		String path = getCachedFile(download.url);
		// Null when nothing is cached; the caller closes the stream.
		return path == null ? null : new FileInputStream(path);
	}
}
