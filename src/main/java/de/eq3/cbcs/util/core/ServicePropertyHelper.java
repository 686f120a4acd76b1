package de.eq3.cbcs.util.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads a setting that is given either directly or in a file.
 */
public final class ServicePropertyHelper {

	private ServicePropertyHelper() {
	}

	/**
	 * @return the value of valueKey; else the trimmed content of the file named by fileKey; else the default
	 * @throws IOException if the file named by fileKey cannot be read
	 */
	public static String get(String valueKey, String fileKey, String defaultValue) throws IOException {
		String value = ServiceProperties.get(valueKey);
		// An empty value counts as unset, so the file setting applies only then; the file is read
		// again on every call.
		if (!value.isEmpty()) {
			return value;
		}
		String file = ServiceProperties.get(fileKey);
		if (!file.isEmpty()) {
			return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8).trim();
		}
		return defaultValue;
	}
}
