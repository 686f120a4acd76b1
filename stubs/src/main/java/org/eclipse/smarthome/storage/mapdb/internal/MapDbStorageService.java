package org.eclipse.smarthome.storage.mapdb.internal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for Eclipse SmartHome's MapDB storage service: values under keys, kept in one file (a serialized
 * map, written anew on each change). The file is the system property <code>eshlight.storage</code>,
 * <code>data/eshlight/things.db</code> by default.
 */
public class MapDbStorageService {

	private final Logger logger = LoggerFactory.getLogger(MapDbStorageService.class);

	/**
	 * One map holds all values here, unlike the library's service, which hands out a separate
	 * named Storage for each getStorage call.
	 */
	private final Map<String, Serializable> values = new LinkedHashMap<String, Serializable>();
	private File file;

	@SuppressWarnings("unchecked")
	public synchronized void activate() {
		file = new File(System.getProperty("eshlight.storage", "data/eshlight/things.db"));
		if (file.exists()) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
				values.putAll((Map<String, Serializable>) in.readObject());
			} catch (IOException | ClassNotFoundException e) {
				logger.error("Cannot read {}: {}", file, e.toString());
			}
		}
	}

	public synchronized Collection<Object> getValues() {
		return new ArrayList<Object>(values.values());
	}

	public synchronized void put(String key, Serializable value) {
		values.put(key, value);
		save();
	}

	public synchronized void remove(String key) {
		values.remove(key);
		save();
	}

	private void save() {
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(new LinkedHashMap<String, Serializable>(values));
		} catch (IOException e) {
			logger.error("Cannot write {}: {}", file, e.toString());
		}
	}
}
