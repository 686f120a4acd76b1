/*
 * Command-line helper that overwrites Java files in one source tree with files that have the same
 * relative path in another tree. It indexes both trees into maps keyed by the path suffix that
 * starts at "java\", then copies each source file over the destination file with the same key
 * using Guava's Files.copy. Only files already in the destination are overwritten; none are added
 * or deleted. Keys use a backslash, so matching relies on Windows path separators.
 */
package de.eq3.eshlight.runtime;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class UpdateSource {

	public HashMap<String, File> eshLightFiles = new HashMap<String, File>();
	public HashMap<String, File> eshFiles = new HashMap<String, File>();

	/**
	 * The first argument is the tree copied from, the second the tree overwritten.
	 */
	public static void main(String[] args) {
		UpdateSource updateSource = new UpdateSource();
		updateSource.updateESHLight(
				"C:/openhab/openhab2-master/git/smarthome",
				"C:/Vendor/Projects/HomeMatic/Source/git/JavaSource/de.eq3.eshlight.runtime/src");
	}

	/**
	 * Both maps are built before any copy, so copying cannot affect the indexing.
	 */
	private void updateESHLight(String scrDir, String dstDir) {
		File eshLightSource = new File(dstDir);
		buildFileMap(eshLightSource, eshLightFiles);
		File eshSource = new File(scrDir);
		buildFileMap(eshSource, eshFiles);

		for (String file : eshLightFiles.keySet()) {
			if (eshFiles.containsKey(file)) {
				System.out.println("Copy from " + eshFiles.get(file) + " to "
						+ eshLightFiles.get(file));

				try {
					// Overwrites the destination file's contents; an IOException is printed and
					// the loop moves on to the next file.
					Files.copy(eshFiles.get(file), eshLightFiles.get(file));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	private void buildFileMap(File sourceDirectory,
			@SuppressWarnings("rawtypes") HashMap map) {
		// sourceDirectory must be a readable directory, because the result of listFiles is
		// iterated directly.
		for (File f : sourceDirectory.listFiles()) {
			if (f.isDirectory()) {
				buildFileMap(f, map);
			} else {
				if (f.getName().endsWith(".java")) {
					if (f.getAbsolutePath().contains("java\\")) {
						// Key from the first "java\" in the path: a file at
						// D:\w\src\main\java\a\B.java gets the key "java\a\B.java"; an earlier
						// folder ending in "java" would move the key's start.
						String classIndicator = f.getAbsolutePath().substring(
								f.getAbsolutePath().indexOf("java\\"));
						System.out.println("add to map" + classIndicator);
						// A later file with the same key replaces the earlier one in the map.
						map.put(classIndicator, f);
					}
				}
			}
		}
	}
}
