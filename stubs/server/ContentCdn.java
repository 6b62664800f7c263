package server;

import com.belratix.base.ConfigManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;

/**
 * Stand-in for the game's content CDN: serves the files of a folder over HTTP on the port of the
 * configured item image URL, and answers 404 for any other path.
 */
public class ContentCdn {
	public static HttpServer start(String folder) throws IOException {
		URL base = new URL(ConfigManager.instance().stringValue("ITEM_IMAGE_URL"));
		HttpServer server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
		server.createContext("/", exchange -> {
			File file = new File(folder, exchange.getRequestURI().getPath());
			if (file.isFile()) {
				exchange.sendResponseHeaders(200, file.length());
				try (OutputStream os = exchange.getResponseBody()) {
					Files.copy(file.toPath(), os);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		return server;
	}
}
