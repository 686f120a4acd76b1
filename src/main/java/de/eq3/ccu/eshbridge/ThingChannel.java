/*
 * A virtual channel of a ThingDevice that turns paramset writes into ESH commands. A write to
 * VALUES is stored first. Then each key present among LEVEL, RGBW, RGB and WHITE becomes its own
 * command, sent in that order through the HmESHBridge singleton. A write to any other paramset key
 * updates the thing's configuration instead and notifies its handler.
 */
package de.eq3.ccu.eshbridge;

import de.eq3.cbcs.legacy.bidcos.rpc.objects.ParameterDescription;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.ccu.virtualdevice.service.internal.VirtualChannel;

import java.math.BigDecimal;

import org.eclipse.smarthome.config.core.Configuration;
import org.eclipse.smarthome.core.library.types.DecimalType;
import org.eclipse.smarthome.core.library.types.HSBType;
import org.eclipse.smarthome.core.library.types.PercentType;
import org.eclipse.smarthome.core.thing.ChannelUID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThingChannel extends VirtualChannel {

	private Logger logger = LoggerFactory.getLogger(ThingChannel.class);

	private ThingDevice device;

	public ThingChannel(ThingDevice device) {
		this.device = device;
	}

	/**
	 * Stores the paramset through the base class only and bypasses the override below, so the
	 * factory's defaults are seeded without any command reaching the lights.
	 */
	public void initParamset(String paramset_key, RpcStruct set) {
		super.putParamset(paramset_key, set);
	}

	@Override
	public void putParamset(String paramset_key, RpcStruct set) {
		logger.debug("call putParamset: Key {}", paramset_key);
		// Values are stored before they are translated, so they stay stored even if a conversion
		// below throws.
		super.putParamset(paramset_key, set);

		if (paramset_key.equals("VALUES")) {
			if (set.containsKey("LEVEL")) {
				// LEVEL arrives as a fraction from 0 to 1, which is scaled to a percentage; for
				// example, 0.456 becomes 45.6.
				Double partLevel = (Double) set.get("LEVEL");
				Double level = partLevel * 100;

				ChannelUID channelUID = null;
				// Lightify receives the scaled level unrounded as a DecimalType on brightness.
				// Other bindings get a PercentType truncated by intValue, so 45.6 becomes 45.
				if (device.getThing().getBridgeUID().getBindingId().equals("lightify")) {
					channelUID = new ChannelUID(device.getThing().getUID(), "brightness");
					DecimalType command = new DecimalType(level.doubleValue());
					HmESHBridge.getInstance().sendCommand(channelUID, command);
				} else {
					channelUID = new ChannelUID(device.getThing().getUID(), "color");

					// Non-Lightify things of type 0100, 0110 or 0220 are dimmed through
					// brightness. Every other non-Lightify thing is dimmed through its color
					// channel.
					if (device.getThing().getThingTypeUID().getId().equals("0100")
							|| device.getThing().getThingTypeUID().getId().equals("0110")
							|| device.getThing().getThingTypeUID().getId().equals("0220")) {
						channelUID = new ChannelUID(device.getThing().getUID(), "brightness");
					}

					PercentType command = new PercentType(level.intValue());
					HmESHBridge.getInstance().sendCommand(channelUID, command);
				}

			}

			if (set.containsKey("RGBW")) {
				String rgbw = (String) set.get("RGBW");

				// parse "rgb(r,g,b,w)" to r,g,b
				if ((rgbw != null) && (rgbw.startsWith("rgb("))) {
					// Drops the "rgb(" prefix and the final character, then uses the first three
					// numbers. For example, "rgb(255,0,0,128)" sends pure red and ignores 128. A
					// non-numeric part throws NumberFormatException, and a string without the
					// prefix is skipped.
					String[] split = rgbw.substring(4, rgbw.length() - 1).split(",");
					HSBType hsbType = HSBType.fromRGB(Integer.parseInt(split[0].trim()), Integer.parseInt(split[1].trim()),
							Integer.parseInt(split[2].trim()));

					ChannelUID channelUID = new ChannelUID(device.getThing().getUID(), "color");

					HmESHBridge.getInstance().sendCommand(channelUID, hsbType);
				}

			}

			if (set.containsKey("RGB")) {
				String rgb = (String) set.get("RGB");

				// parse "rgb(r,g,b)" to r,g,b
				if ((rgb != null) && (rgb.startsWith("rgb("))) {
					String[] split = rgb.substring(4, rgb.length() - 1).split(",");
					HSBType hsbType = HSBType.fromRGB(Integer.parseInt(split[0].trim()), Integer.parseInt(split[1].trim()),
							Integer.parseInt(split[2].trim()));

					ChannelUID channelUID = new ChannelUID(device.getThing().getUID(), "color");

					HmESHBridge.getInstance().sendCommand(channelUID, hsbType);
				}

			}

			if (set.containsKey("WHITE")) {
				if (device.getThing().getBridgeUID().getBindingId().equals("lightify")) {
					// Lightify receives the WHITE value unchanged on its temperature channel.
					Double white = (Double) set.get("WHITE");
					DecimalType command = new DecimalType(white.doubleValue());
					ChannelUID channelUID = new ChannelUID(device.getThing().getUID(), "temperature");
					HmESHBridge.getInstance().sendCommand(channelUID, command);
				} else {
					Double white = (Double) set.get("WHITE");
					ParameterDescription parameterDescription = getParamsetDescription("VALUES")
							.getParameterDescription("WHITE");
					Double minimumValue = (Double) parameterDescription.getMinimumValue();
					white = white - minimumValue;
					// Maps the value onto an inverted percentage between the described minimum and
					// 6500. With a minimum of 2200, a value of 3275 gives 100 - (1075 / 4300) *
					// 100 = 75. The value 6500 gives 0, and the minimum gives 100.
					white = 100 - ((white / (6500 - minimumValue)) * 100);
					PercentType command = new PercentType(white.intValue());
					ChannelUID channelUID = new ChannelUID(device.getThing().getUID(), "color_temperature");
					HmESHBridge.getInstance().sendCommand(channelUID, command);
				}

			}

		} else { // => type = MASTER
			// Every key other than VALUES arrives here. Only SOFTONOFF is copied, but the handler
			// receives the full configuration on every call.
			logger.debug("set configuration value: {}", set.get("SOFTONOFF"));
			logger.debug("set configuration value: {}",
					set.get("SOFTONOFF") != null ? set.get("SOFTONOFF").getClass().getName() : null);
			Configuration configuration = device.getThing().getConfiguration();
			if (set.containsKey("SOFTONOFF")) {
				Double softonoff = (Double) set.get("SOFTONOFF");
				logger.debug("set SOFTONOFF to {}", softonoff);
				// new BigDecimal(double) keeps the exact binary value of the double, not its
				// shortest decimal form.
				configuration.put("SOFTONOFF", new BigDecimal(softonoff.doubleValue()));
			}
			device.getThing().getHandler().handleConfigurationUpdate(configuration.getProperties());
		}
	}

}
