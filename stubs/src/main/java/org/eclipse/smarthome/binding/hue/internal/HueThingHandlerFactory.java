package org.eclipse.smarthome.binding.hue.internal;

import org.eclipse.smarthome.binding.hue.HueBindingConstants;
import org.eclipse.smarthome.binding.hue.handler.HueBridgeHandler;
import org.eclipse.smarthome.binding.hue.handler.HueLightHandler;
import org.eclipse.smarthome.core.thing.Thing;
import org.eclipse.smarthome.core.thing.ThingTypeUID;
import org.eclipse.smarthome.core.thing.binding.BaseThingHandler;
import org.eclipse.smarthome.core.thing.binding.BaseThingHandlerFactory;

/**
 * Stand-in for the Hue binding's HueThingHandlerFactory: a bridge's handler and a light's.
 */
public class HueThingHandlerFactory extends BaseThingHandlerFactory {

	@Override
	public boolean supportsThingType(ThingTypeUID thingTypeUID) {
		// Accepts every thing type of the binding id, whereas the real factory accepts only its
		// listed supported thing types.
		return thingTypeUID.getBindingId().equals(HueBindingConstants.BINDING_ID);
	}

	@Override
	public BaseThingHandler createHandler(Thing thing) {
		if (thing.getThingTypeUID().equals(HueBindingConstants.THING_TYPE_BRIDGE)) {
			return new HueBridgeHandler(thing);
		}
		return new HueLightHandler(thing);
	}
}
