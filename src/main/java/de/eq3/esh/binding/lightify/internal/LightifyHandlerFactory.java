/*
 * Supplies the Lightify binding's handlers. Any thing type of the binding is accepted. A thing
 * whose type is the bridge type gets the gateway handler, and every other thing gets the light
 * handler.
 */
package de.eq3.esh.binding.lightify.internal;

import de.eq3.esh.binding.lightify.LightifyBindingConstants;
import de.eq3.esh.binding.lightify.internal.handler.LightifyBridgeHandler;
import de.eq3.esh.binding.lightify.internal.handler.LightifyLightHandler;

import org.eclipse.smarthome.core.thing.Thing;
import org.eclipse.smarthome.core.thing.ThingTypeUID;
import org.eclipse.smarthome.core.thing.binding.BaseThingHandler;
import org.eclipse.smarthome.core.thing.binding.BaseThingHandlerFactory;

/**
 * Creates the handlers of the Lightify binding: a gateway's and a light's.
 */
public class LightifyHandlerFactory extends BaseThingHandlerFactory {

	@Override
	public boolean supportsThingType(ThingTypeUID thingTypeUID) {
		// Only the binding id is compared, so every lightify type is supported, including each
		// light's hex type such as lightify:0x000A, with no list of known types.
		return thingTypeUID.getBindingId().equals(LightifyBindingConstants.BINDING_ID);
	}

	@Override
	public BaseThingHandler createHandler(Thing thing) {
		if (thing.getThingTypeUID().equals(LightifyBindingConstants.THING_TYPE_BRIDGE)) {
			return new LightifyBridgeHandler(thing);
		}
		return new LightifyLightHandler(thing);
	}
}
