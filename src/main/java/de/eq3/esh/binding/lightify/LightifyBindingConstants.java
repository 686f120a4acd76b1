package de.eq3.esh.binding.lightify;

import org.eclipse.smarthome.core.thing.ThingTypeUID;

/**
 * The ids of the Lightify binding. A light's thing type is its Lightify type as <code>0x%04X</code>
 * (<code>lightify:0x000A</code>), its thing id its address.
 */
public class LightifyBindingConstants {

	public static final String BINDING_ID = "lightify";

	/**
	 * The gateway's type. Every other type of this binding belongs to a light.
	 */
	public static final ThingTypeUID THING_TYPE_BRIDGE = new ThingTypeUID(BINDING_ID, "bridge");
}
