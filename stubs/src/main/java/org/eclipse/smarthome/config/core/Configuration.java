package org.eclipse.smarthome.config.core;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Eclipse SmartHome's Configuration: the parameters of a thing (numbers as BigDecimal).
 */
public class Configuration implements Serializable {

	private final Map<String, Object> properties = new HashMap<String, Object>();

	public Object get(String key) {
		return properties.get(key);
	}

	public Object put(String key, Object value) {
		return properties.put(key, value);
	}

	public Map<String, Object> getProperties() {
		return properties;
	}
}
