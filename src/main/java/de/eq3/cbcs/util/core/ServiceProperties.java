package de.eq3.cbcs.util.core;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The settings of the server, loaded once from its properties file. Without a loaded file every call answers its
 * default.
 */
public final class ServiceProperties {

	/**
	 * load swaps in a complete Properties object, so readers see either the old or the new
	 * settings, never a half-read file; a failed load keeps the old ones.
	 */
	private static volatile Properties properties = new Properties();

	private ServiceProperties() {
	}

	public static void load(String path) throws IOException {
		Properties loaded = new Properties();
		try (InputStream in = new FileInputStream(path)) {
			loaded.load(in);
		}
		properties = loaded;
	}

	public static boolean has(String key) {
		return properties.containsKey(key);
	}

	/** The value, trimmed, or "" when the key is absent. */
	public static String get(String key) {
		return get(key, "");
	}

	public static String get(String key, String defaultValue) {
		String value = properties.getProperty(key);
		return value == null ? defaultValue : value.trim();
	}

	public static int getInt(String key, int defaultValue) {
		String value = get(key, null);
		// A blank value counts as absent; any other value that is not a number throws
		// NumberFormatException.
		return value == null || value.isEmpty() ? defaultValue : Integer.parseInt(value);
	}

	public static boolean getBool(String key) {
		return getBool(key, false);
	}

	public static boolean getBool(String key, boolean defaultValue) {
		String value = get(key, null);
		// Any value other than "true", in any letter case, reads as false.
		return value == null || value.isEmpty() ? defaultValue : Boolean.parseBoolean(value);
	}
}
