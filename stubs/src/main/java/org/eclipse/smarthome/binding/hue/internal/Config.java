package org.eclipse.smarthome.binding.hue.internal;

import io.vertx.core.json.JsonObject;

/**
 * Stand-in for the Hue binding's Config: the bridge's configuration.
 */
public class Config {

	private final JsonObject config;

	Config(JsonObject config) {
		this.config = config;
	}

	/**
	 * The binding's Config has further getters besides the MAC address.
	 */
	public String getMACAddress() {
		return config.getString("mac");
	}
}
