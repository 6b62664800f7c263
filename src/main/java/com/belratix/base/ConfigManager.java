/*
 * Loads config.properties from the class path once, on the first instance() call, into one shared
 * Properties object. A read error becomes an IllegalStateException thrown out of that first call.
 */
package com.belratix.base;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The game's settings, read once from config.properties on the class path.
 */
public class ConfigManager {
	private static ConfigManager instance;
	private final Properties values = new Properties();

	public static synchronized ConfigManager instance() {
		if (instance == null)
			instance = new ConfigManager();
		return instance;
	}

	private ConfigManager() {
		try (InputStream is = ConfigManager.class.getResourceAsStream("/config.properties")) {
			values.load(is);
		} catch (IOException e) {
			throw new IllegalStateException("Unable to read config.properties", e);
		}
	}

	public boolean boolValue(String key) {
		// A missing key gives false, because only a value equal to "true", in any case, parses as
		// true.
		return Boolean.parseBoolean(values.getProperty(key));
	}

	public String stringValue(String key) {
		// Null when the key is absent.
		return values.getProperty(key);
	}
}
