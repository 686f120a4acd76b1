package org.eclipse.smarthome.binding.hue.handler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.smarthome.binding.hue.HueBindingConstants;
import org.eclipse.smarthome.binding.hue.internal.HueBridge;
import org.eclipse.smarthome.binding.hue.internal.exceptions.ApiException;
import org.eclipse.smarthome.core.thing.Thing;
import org.eclipse.smarthome.core.thing.ThingStatus;
import org.eclipse.smarthome.core.thing.ThingTypeUID;
import org.eclipse.smarthome.core.thing.ThingUID;
import org.eclipse.smarthome.core.thing.binding.BaseBridgeHandler;
import org.eclipse.smarthome.core.thing.binding.BaseThingHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import io.vertx.core.json.JsonObject;

/**
 * Stand-in for the Hue binding's bridge handler: links with the bridge when it has no user name yet (and
 * stores the name), lists the lights every <code>pollingInterval</code> seconds and gives each light that has a
 * thing its state. A light's thing type follows from its Hue type.
 */
public class HueBridgeHandler extends BaseBridgeHandler {

	private static final Map<String, String> THING_TYPE_IDS = Map.of("on/off light", "0000", "on/off plug-in unit",
			"0010", "dimmable light", "0100", "dimmable plug-in unit", "0110", "color light", "0200",
			"extended color light", "0210", "color temperature light", "0220");

	private Logger logger = LoggerFactory.getLogger(HueBridgeHandler.class);

	private HueBridge hueBridge;

	public HueBridgeHandler(Thing thing) {
		super(thing);
	}

	HueBridge getHueBridge() {
		return hueBridge;
	}

	@Override
	public void initialize() {
		// Configuration values are used unchecked here: a missing pollingInterval throws, and a
		// missing ipAddress fails at each poll, leaving the bridge OFFLINE. The Hue binding
		// instead reports a missing IP address as a configuration error.
		hueBridge = new HueBridge((String) thing.getConfiguration().get("ipAddress"));
		hueBridge.setUsername((String) thing.getConfiguration().get("userName"));
		startPolling(((Number) thing.getConfiguration().get("pollingInterval")).intValue());
	}

	@Override
	protected void poll(boolean scan) {
		try {
			if (hueBridge.getUsername() == null) {
				thing.getConfiguration().put("userName", hueBridge.link("EclipseSmartHome"));
				updateThing();
			}
			JsonObject lights = hueBridge.getLights();
			for (String lightId : lights.fieldNames()) {
				JsonObject light = lights.getJsonObject(lightId);
				String thingTypeId = THING_TYPE_IDS.get(light.getString("type").toLowerCase());
				if (thingTypeId == null) {
					continue;
				}
				Map<String, Object> properties = new HashMap<String, Object>();
				properties.put("lightId", lightId);
				BaseThingHandler handler = lightListed(
						new ThingUID(new ThingTypeUID(HueBindingConstants.BINDING_ID, thingTypeId), thing.getUID(), lightId),
						light.getString("name"), properties, scan);
				if (handler != null) {
					((HueLightHandler) handler).update(light.getJsonObject("state"));
				}
			}
			updateStatus(ThingStatus.ONLINE);
		} catch (IOException | ApiException e) {
			logger.warn("Hue bridge {}: {}", thing.getUID(), e.toString());
			updateStatus(ThingStatus.OFFLINE);
		}
	}
}
