package org.eclipse.smarthome.binding.hue;

import org.eclipse.smarthome.core.thing.ThingTypeUID;

/**
 * Stand-in for the ids of Eclipse SmartHome's Hue binding. A light's thing type is its ZigBee device id
 * (<code>hue:0210</code>), its thing id its light id on the bridge.
 */
public class HueBindingConstants {

	/**
	 * Eclipse SmartHome's class also declares the light thing types and channel ids.
	 */
	public static final String BINDING_ID = "hue";

	public static final ThingTypeUID THING_TYPE_BRIDGE = new ThingTypeUID(BINDING_ID, "bridge");
}
