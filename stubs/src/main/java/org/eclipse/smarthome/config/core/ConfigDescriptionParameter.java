package org.eclipse.smarthome.config.core;

/**
 * Stand-in for Eclipse SmartHome's ConfigDescriptionParameter: name, whether it is required, and its
 * default (a decimal number, or null).
 */
public class ConfigDescriptionParameter {

	private final String name;
	private final boolean required;
	private final String defaultValue;

	public ConfigDescriptionParameter(String name, boolean required, String defaultValue) {
		this.name = name;
		this.required = required;
		this.defaultValue = defaultValue;
	}

	public String getName() {
		return name;
	}

	public boolean isRequired() {
		return required;
	}

	public String getDefault() {
		return defaultValue;
	}
}
