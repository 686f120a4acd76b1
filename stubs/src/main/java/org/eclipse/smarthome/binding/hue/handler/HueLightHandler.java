package org.eclipse.smarthome.binding.hue.handler;

import java.io.IOException;

import org.eclipse.smarthome.binding.hue.internal.exceptions.ApiException;
import org.eclipse.smarthome.core.library.types.DecimalType;
import org.eclipse.smarthome.core.library.types.HSBType;
import org.eclipse.smarthome.core.library.types.PercentType;
import org.eclipse.smarthome.core.thing.ChannelUID;
import org.eclipse.smarthome.core.thing.Thing;
import org.eclipse.smarthome.core.thing.ThingStatus;
import org.eclipse.smarthome.core.thing.binding.BaseThingHandler;
import org.eclipse.smarthome.core.types.Command;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import io.vertx.core.json.JsonObject;

/**
 * Stand-in for the Hue binding's light handler: sends a color (HSB), a color temperature (percent, channel
 * <code>color_temperature</code>, 0 the coldest) or a brightness (any other percent) as the light's new state
 * to its bridge; reports the light's state as its bridge lists it. Hue's scales: bri and sat 0..254, hue
 * 0..65535, ct 153..500 mired.
 */
public class HueLightHandler extends BaseThingHandler {

	private static final int CT_MIN = 153, CT_MAX = 500;

	private Logger logger = LoggerFactory.getLogger(HueLightHandler.class);

	public HueLightHandler(Thing thing) {
		super(thing);
	}

	@Override
	public void initialize() {
		// the state comes with the bridge's next list of lights
	}

	@Override
	public void handleCommand(ChannelUID channelUID, Command command) {
		HueBridgeHandler bridgeHandler = (HueBridgeHandler) getBridgeHandler();
		if (bridgeHandler == null) {
			logger.warn("{}: no bridge, {} dropped", thing.getUID(), command);
			return;
		}
		JsonObject state = new JsonObject();
		if (command instanceof HSBType) {
			HSBType hsb = (HSBType) command;
			state.put("on", hsb.getBrightness() > 0).put("hue", Math.round(hsb.getHue() * 65535 / 360))
					.put("sat", Math.round(hsb.getSaturation() * 2.54)).put("bri", Math.round(hsb.getBrightness() * 2.54));
		} else if (channelUID.getId().equals("color_temperature")) {
			state.put("ct", CT_MIN + Math.round(((DecimalType) command).doubleValue() * (CT_MAX - CT_MIN) / 100));
		} else {
			double percent = ((DecimalType) command).doubleValue();
			state.put("on", percent > 0).put("bri", Math.round(percent * 2.54));
		}
		try {
			bridgeHandler.getHueBridge().setLightState((String) thing.getConfiguration().get("lightId"), state);
		} catch (IOException | ApiException e) {
			logger.warn("{}: {} not sent: {}", thing.getUID(), command, e.toString());
		}
	}

	void update(JsonObject state) {
		updateStatus(state.getBoolean("reachable", true) ? ThingStatus.ONLINE : ThingStatus.OFFLINE);
		int brightness = state.getBoolean("on") ? (int) Math.round(state.getInteger("bri", 254) / 2.54) : 0;
		updateState("brightness", new PercentType(brightness));
		if (state.containsKey("hue")) {
			updateState("color", new HSBType(state.getInteger("hue") * 360 / 65535.0, state.getInteger("sat") / 2.54,
					brightness));
		}
		if (state.containsKey("ct")) {
			updateState("color_temperature",
					new PercentType((int) Math.round((state.getInteger("ct") - CT_MIN) * 100.0 / (CT_MAX - CT_MIN))));
		}
	}
}
