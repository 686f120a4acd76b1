package org.eclipse.smarthome.core.thing.type;

import java.net.URI;

import org.eclipse.smarthome.core.thing.ThingTypeUID;

/**
 * Stand-in for Eclipse SmartHome's ThingTypeBuilder (a bridge type with a config description).
 */
public class ThingTypeBuilder {

	private final ThingTypeUID uid;
	private final String label;
	private URI configDescriptionURI;

	private ThingTypeBuilder(ThingTypeUID uid, String label) {
		this.uid = uid;
		this.label = label;
	}

	public static ThingTypeBuilder instance(String bindingId, String thingTypeId, String label) {
		return new ThingTypeBuilder(new ThingTypeUID(bindingId, thingTypeId), label);
	}

	/**
	 * Of the library builder's settings, only the config description URI exists here.
	 */
	public ThingTypeBuilder withConfigDescriptionURI(URI configDescriptionURI) {
		this.configDescriptionURI = configDescriptionURI;
		return this;
	}

	public BridgeType buildBridge() {
		return new BridgeType(uid, null, label, null, null, null, null, configDescriptionURI);
	}
}
