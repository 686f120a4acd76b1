package de.eq3.cbcs.server.core.persistence;

import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;

import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What is stored of a device: the device itself with its configuration (parameter values by parameter id), the
 * configuration that still has to be transmitted to it, and the same for each of its links (one object per link).
 * The lists are the only list fields: HMIPDeviceSerializer counts them when it analyses stored data.
 */
public class PersistentDevice {

	private ShareableHMIPDevice device;
	/**
	 * A new object starts with empty configurations and empty link lists, never null. Only the
	 * setters can put null in.
	 */
	private JsonObject configuration = new JsonObject();
	private JsonObject pendingConfiguration = new JsonObject();
	private List<JsonObject> linkConfigurations = new ArrayList<>();
	private List<JsonObject> pendingLinkConfigurations = new ArrayList<>();

	public PersistentDevice() {
	}

	public PersistentDevice(final ShareableHMIPDevice device) {
		this.device = device;
	}

	public ShareableHMIPDevice getDevice() {
		return device;
	}

	public void setDevice(ShareableHMIPDevice device) {
		this.device = device;
	}

	/**
	 * Returns the stored object itself, so changes to it change what this object holds.
	 */
	public JsonObject getConfiguration() {
		return configuration;
	}

	public void setConfiguration(JsonObject configuration) {
		this.configuration = configuration;
	}

	public JsonObject getPendingConfiguration() {
		return pendingConfiguration;
	}

	public void setPendingConfiguration(JsonObject pendingConfiguration) {
		this.pendingConfiguration = pendingConfiguration;
	}

	/**
	 * Returns the list itself, not a copy: adding to it adds a link configuration here.
	 */
	public List<JsonObject> getLinkConfigurations() {
		return linkConfigurations;
	}

	public void setLinkConfigurations(List<JsonObject> linkConfigurations) {
		this.linkConfigurations = linkConfigurations;
	}

	public List<JsonObject> getPendingLinkConfigurations() {
		return pendingLinkConfigurations;
	}

	public void setPendingLinkConfigurations(List<JsonObject> pendingLinkConfigurations) {
		this.pendingLinkConfigurations = pendingLinkConfigurations;
	}
}
