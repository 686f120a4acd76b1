/*
 * Loads key/value properties from /boot/VERSION once, at class initialisation, into a static
 * Properties object, and classifies the product by the first character of its VERSION value.
 */
package de.eq3.lib.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class HardwareInfo {

	private static HardwareInfo hardwareInfo = new HardwareInfo();

	/**
	 * This field has no initializer, so it keeps the object that the constructor stored while the
	 * preceding field was being initialised.
	 */
	private static Properties prop;

	private HardwareInfo() {
		System.out
				.println("Init Hardware Info");
		InputStream input = null;
		prop = new Properties();
		try {
			input = new FileInputStream("/boot/VERSION");
			// load properties
			prop.load(input);
		} catch (IOException ex) {
			// A missing or unreadable file leaves prop empty, so getEQ3Product returns -1.
			ex.printStackTrace();
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * get the eQ-3 Product Type from the VERSION property
	 * 
	 * @return
	 * 		2 -> VERSION starts with "2"
	 * 		3 -> VERSION starts with "3"
	 * 		-1 -> eQ-3 Product is unknown
	 */
	public static int getEQ3Product() {
		int ret = -1;
		if (prop != null && prop.containsKey("VERSION")) {
			String version = prop.getProperty("VERSION");

			// For example, VERSION=3.1 gives 3, VERSION=2.9 gives 2, and any other value gives -1.
			if (version != null && version.startsWith("3")) {
				ret = 3;
			} else if (version != null && version.startsWith("2")) {
				ret = 2;
			}
		}
		return ret;
	}

	public static void main(String[] args) {
		System.out.println("eQ-3 Product: " + getEQ3Product());
	}
}
