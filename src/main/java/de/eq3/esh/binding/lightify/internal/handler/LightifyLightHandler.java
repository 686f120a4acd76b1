package de.eq3.esh.binding.lightify.internal.handler;

import java.io.IOException;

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

import se.m7n.lightify.Connection;
import se.m7n.lightify.Light;

/**
 * The handler of a Lightify light: sends a color (HSB), a temperature (kelvin, channel
 * <code>temperature</code>) or a luminance (any other number) to the light through its gateway, fading over
 * the seconds of the parameter <code>SOFTONOFF</code> where the thing type has it; reports the light's
 * state as its gateway lists it.
 */
public class LightifyLightHandler extends BaseThingHandler {

	private Logger logger = LoggerFactory.getLogger(LightifyLightHandler.class);

	public LightifyLightHandler(Thing thing) {
		super(thing);
	}

	@Override
	public void initialize() {
		// the state comes with the gateway's next list of lights
	}

	@Override
	public void handleCommand(ChannelUID channelUID, Command command) {
		LightifyBridgeHandler bridgeHandler = (LightifyBridgeHandler) getBridgeHandler();
		// Without a bridge handler or a connection, the command is dropped, not queued.
		Connection connection = bridgeHandler == null ? null : bridgeHandler.getConnection();
		if (connection == null) {
			logger.warn("{}: gateway not connected, {} dropped", thing.getUID(), command);
			return;
		}
		// The thing id is the light's address, as LightifyBridgeHandler builds it.
		String address = thing.getUID().getId();
		Object softOnOff = thing.getConfiguration().get("SOFTONOFF");
		// Seconds to tenths: 1.5 becomes 15. With no SOFTONOFF the change has no fade (0).
		int fade = softOnOff == null ? 0 : (int) Math.round(((Number) softOnOff).doubleValue() * 10);
		try {
			if (command instanceof HSBType) {
				int[] rgb = ((HSBType) command).toRGB();
				connection.setRGB(address, rgb[0], rgb[1], rgb[2], fade);
			} else if (!(command instanceof DecimalType)) {
				logger.warn("{}: {} not sent to {}", thing.getUID(), command, channelUID.getId());
			} else if (channelUID.getId().equals("temperature")) {
				connection.setTemperature(address, ((DecimalType) command).intValue(), fade);
			} else {
				connection.setLuminance(address, ((DecimalType) command).intValue(), fade);
			}
		} catch (IOException e) {
			logger.warn("{}: {} not sent: {}", thing.getUID(), command, e.toString());
		}
	}

	/**
	 * Called by the gateway's handler on every poll while this light is listed.
	 */
	void update(Light light) {
		updateStatus(ThingStatus.ONLINE);
		// An off light reports brightness 0, whatever its stored luminance.
		updateState("brightness", new PercentType(light.isOn() ? light.getLuminance() : 0));
		updateState("temperature", new DecimalType(light.getTemperature()));
		updateState("color", HSBType.fromRGB(light.getRed(), light.getGreen(), light.getBlue()));
	}
}
