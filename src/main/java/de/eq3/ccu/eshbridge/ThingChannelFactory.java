/*
 * Builds the single state channel of a ThingDevice, choosing its layout from the channel type,
 * which is the device type with "-CH" appended. Each variant follows the same order. It seeds a
 * VALUES struct with ConnectionState OFFLINE, LEVEL 0 and any color defaults, then attaches them
 * to a new ThingChannel through initParamset so that no command is sent. Next it adds an empty
 * MASTER paramset and installs matching paramset descriptions. These descriptions carry the WHITE
 * minimum that ThingChannel reads back when it converts color temperature for bindings other than
 * Lightify.
 */
package de.eq3.ccu.eshbridge;

import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.ParamsetDescription;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.ccu.virtualdevice.service.VirtualChannelFactory;
import de.eq3.ccu.virtualdevice.service.internal.VirtualChannel;

import java.util.HashMap;
import java.util.Map;

public class ThingChannelFactory extends VirtualChannelFactory {

	/**
	 * The constructor is private because the class is used only through its static methods.
	 */
	private ThingChannelFactory() {
	}

	/**
	 * The switch only sees the suffixed type; for example, device type VIR-LG-DIM yields
	 * VIR-LG-DIM-CH and therefore a dim channel. channelIndex is passed on to the base
	 * description.
	 */
	static VirtualChannel createChannel(ThingDevice virtualDevice, int channelIndex) {
		DeviceDescription channelBaseDescription = createBaseChannelDescription(virtualDevice,
				virtualDevice.getDeviceDescription().getType() + "-CH", channelIndex);
		VirtualChannel stateChannel = null;
		switch (channelBaseDescription.getType()) {
		case "VIR-LG-RGBW-DIM-CH":
		// Group channels get the same RGBW layout as RGBW dimmers.
		case "VIR-LG-GROUP-CH": {
			stateChannel = createRGBWDimChannel(channelBaseDescription, virtualDevice);
			break;
		}
		case "VIR-LG-RGB-DIM-CH":
			stateChannel = createRGBDimChannel(channelBaseDescription, virtualDevice);
			break;
		case "VIR-LG-WHITE-DIM-CH":
			// Hue tunable whites start at 2200 and every other binding starts at 2700. This lower
			// bound becomes both the initial WHITE value and the described minimum.
			if (virtualDevice.getThing().getBridgeUID().getBindingId().equals("hue")) {
				stateChannel = createTunableWhiteDimChannel(channelBaseDescription, virtualDevice, 2200);
			} else {
				stateChannel = createTunableWhiteDimChannel(channelBaseDescription, virtualDevice, 2700);
			}

			break;
		case "VIR-LG-DIM-CH":
			stateChannel = createDimChannel(channelBaseDescription, virtualDevice);
			break;
		default:
			// Any type without a case falls back to an on/off channel, which still exposes a LEVEL
			// parameter.
			stateChannel = createOnOffChannel(channelBaseDescription, virtualDevice);
		}
		return stateChannel;
	}

	/**
	 * color_temperture_min serves as the starting WHITE value and as the lower end of the WHITE
	 * description. ThingChannel later reads this lower end back as the minimum in its percentage
	 * formula.
	 */
	private static VirtualChannel createTunableWhiteDimChannel(DeviceDescription channelBaseDescription, ThingDevice virtualDevice,
			double color_temperture_min) {
		RpcStruct rpcStructValues = new RpcStruct();
		addBaseParameters(rpcStructValues);
		rpcStructValues.put("WHITE", new Double(color_temperture_min));

		ThingChannel stateChannel = new ThingChannel(virtualDevice);
		stateChannel.setDeviceDescription(channelBaseDescription);
		// initParamset is used instead of putParamset, so seeding the defaults does not send any
		// command.
		stateChannel.initParamset("VALUES", rpcStructValues);
		// MASTER starts empty. Later writes to it go through the configuration branch of
		// ThingChannel.putParamset.
		stateChannel.initParamset("MASTER", new RpcStruct());

		generateThingTunableWhiteDimStateChannelParameterSetDescriptions(stateChannel, color_temperture_min);
		return stateChannel;
	}

	private static VirtualChannel createDimChannel(DeviceDescription channelBaseDescription, ThingDevice virtualDevice) {
		RpcStruct rpcStructValues = new RpcStruct();
		addBaseParameters(rpcStructValues);

		ThingChannel stateChannel = new ThingChannel(virtualDevice);
		stateChannel.setDeviceDescription(channelBaseDescription);
		stateChannel.initParamset("VALUES", rpcStructValues);
		stateChannel.initParamset("MASTER", new RpcStruct());

		generateThingDimStateChannelParameterSetDescriptions(stateChannel);
		return stateChannel;
	}

	private static VirtualChannel createOnOffChannel(DeviceDescription channelBaseDescription, ThingDevice virtualDevice) {
		RpcStruct rpcStructValues = new RpcStruct();
		addBaseParameters(rpcStructValues);

		ThingChannel stateChannel = new ThingChannel(virtualDevice);
		stateChannel.setDeviceDescription(channelBaseDescription);
		stateChannel.initParamset("VALUES", rpcStructValues);
		stateChannel.initParamset("MASTER", new RpcStruct());

		generateThingOnOffStateChannelParameterSetDescriptions(stateChannel);

		return stateChannel;
	}

	private static VirtualChannel createRGBDimChannel(DeviceDescription channelBaseDescription, ThingDevice virtualDevice) {
		RpcStruct rpcStructValues = new RpcStruct();
		addBaseParameters(rpcStructValues);
		// The default is full white, written in the "rgb(r,g,b)" form that ThingChannel parses.
		rpcStructValues.put("RGB", "rgb(255,255,255)");

		ThingChannel stateChannel = new ThingChannel(virtualDevice);
		stateChannel.setDeviceDescription(channelBaseDescription);
		stateChannel.initParamset("VALUES", rpcStructValues);
		stateChannel.initParamset("MASTER", new RpcStruct());

		generateThingRGBStateChannelParameterSetDescriptions(stateChannel);

		return stateChannel;
	}

	private static VirtualChannel createRGBWDimChannel(DeviceDescription channelBaseDescription, ThingDevice virtualDevice) {
		RpcStruct rpcStructValues = new RpcStruct();
		addBaseParameters(rpcStructValues);
		// The four-part default matches the "rgb(r,g,b,w)" form; ThingChannel uses only the first
		// three numbers.
		rpcStructValues.put("RGBW", "rgb(255,255,255,255)");
		// WHITE defaults to 2000, the bottom of the 2000 to 6500 range described for RGBW
		// channels.
		rpcStructValues.put("WHITE", new Double(2000));

		ThingChannel stateChannel = new ThingChannel(virtualDevice);
		stateChannel.setDeviceDescription(channelBaseDescription);
		stateChannel.initParamset("VALUES", rpcStructValues);
		stateChannel.initParamset("MASTER", new RpcStruct());

		generateThingRGBWStateChannelParameterSetDescriptions(stateChannel);

		return stateChannel;
	}

	/**
	 * Every channel starts offline with level 0, whatever its type, and callers add type-specific
	 * keys afterwards.
	 */
	private static void addBaseParameters(RpcStruct rpcStructValues) {
		rpcStructValues.put("ConnectionState", "OFFLINE");
		rpcStructValues.put("LEVEL", Double.valueOf(0));
	}

	/**
	 * On/off channels get the same 0 to 1 LEVEL description as dimmers, and their MASTER
	 * description is empty.
	 */
	private static void generateThingOnOffStateChannelParameterSetDescriptions(ThingChannel stateChannel) {
		Map<String, ParamsetDescription> stateParamsetDescriptions = new HashMap<String, ParamsetDescription>();

		RpcStruct rpcStruct = new RpcStruct();
		rpcStruct.put("LEVEL",
				createBaseFloatParameterDescription("LEVEL", "DIMMER.LEVEL", 0d, 1d, 0d, 0, "100%"));

		ParamsetDescription paramsetDesc = new ParamsetDescription(rpcStruct);

		stateParamsetDescriptions.put("VALUES", paramsetDesc);
		stateParamsetDescriptions.put("MASTER",
				new ParamsetDescription(new RpcStruct()));
		stateChannel.setParamsetDescriptions(stateParamsetDescriptions);
	}

	private static void generateThingTunableWhiteDimStateChannelParameterSetDescriptions(ThingChannel stateChannel,
			double color_temperture_min) {
		Map<String, ParamsetDescription> stateParamsetDescriptions = new HashMap<String, ParamsetDescription>();

		RpcStruct rpcStruct = new RpcStruct();
		rpcStruct.put("LEVEL",
				createBaseFloatParameterDescription("LEVEL", "DIMMER.LEVEL", 0d, 1d, 0d, 0, "100%"));

		// The lower bound follows the binding, while the upper bound stays at 6500, the same
		// ceiling ThingChannel uses when it computes the percentage.
		rpcStruct.put("WHITE",
				createBaseFloatParameterDescription("WHITE", "COLORTEMP.WHITE", color_temperture_min,
						6500d, color_temperture_min, 1, "100%"));

		ParamsetDescription paramsetDesc = new ParamsetDescription(rpcStruct);

		stateParamsetDescriptions.put("VALUES", paramsetDesc);
		stateParamsetDescriptions.put("MASTER",
				new ParamsetDescription(new RpcStruct()));
		stateChannel.setParamsetDescriptions(stateParamsetDescriptions);
	}

	private static void generateThingDimStateChannelParameterSetDescriptions(ThingChannel stateChannel) {
		Map<String, ParamsetDescription> stateParamsetDescriptions = new HashMap<String, ParamsetDescription>();

		RpcStruct rpcStruct = new RpcStruct();
		rpcStruct.put("LEVEL",
				createBaseFloatParameterDescription("LEVEL", "DIMMER.LEVEL", 0d, 1d, 0d, 0, "100%"));

		ParamsetDescription paramsetDesc = new ParamsetDescription(rpcStruct);

		stateParamsetDescriptions.put("VALUES", paramsetDesc);
		stateParamsetDescriptions.put("MASTER",
				new ParamsetDescription(new RpcStruct()));
		stateChannel.setParamsetDescriptions(stateParamsetDescriptions);
	}

	private static void generateThingRGBStateChannelParameterSetDescriptions(ThingChannel stateChannel) {
		Map<String, ParamsetDescription> stateParamsetDescriptions = new HashMap<String, ParamsetDescription>();

		RpcStruct rpcStruct = new RpcStruct();
		rpcStruct.put("LEVEL",
				createBaseFloatParameterDescription("LEVEL", "DIMMER.LEVEL", 0d, 1d, 0d, 0, "100%"));

		// RGB is described as a string whose default, "rgb(255,255,255)", matches the value seeded
		// by createRGBDimChannel.
		rpcStruct.put("RGB",
				createBaseStringParameterDescription("RGB", "rgb(255,255,255)", "RGB_COLOR.RGB", 1));

		ParamsetDescription paramsetDesc = new ParamsetDescription(rpcStruct);

		stateParamsetDescriptions.put("VALUES", paramsetDesc);
		stateParamsetDescriptions.put("MASTER",
				new ParamsetDescription(new RpcStruct()));
		stateChannel.setParamsetDescriptions(stateParamsetDescriptions);
	}

	private static void generateThingRGBWStateChannelParameterSetDescriptions(ThingChannel stateChannel) {
		Map<String, ParamsetDescription> stateParamsetDescriptions = new HashMap<String, ParamsetDescription>();

		RpcStruct rpcStruct = new RpcStruct();
		rpcStruct.put("LEVEL",
				createBaseFloatParameterDescription("LEVEL", "DIMMER.LEVEL", 0d, 1d, 0d, 0, "100%"));

		rpcStruct.put("RGBW",
				createBaseStringParameterDescription("RGBW", "rgb(255,255,255,255)",
						"RGBW_COLOR.RGBW", 1));

		// Unlike the tunable white channel, the RGBW WHITE range is fixed at 2000 to 6500 for
		// every binding.
		rpcStruct.put("WHITE",
				createBaseFloatParameterDescription("WHITE", "COLORTEMP.WHITE", 2000d, 6500d, 2000d,
						1, "100%"));

		ParamsetDescription paramsetDesc = new ParamsetDescription(rpcStruct);

		stateParamsetDescriptions.put("VALUES", paramsetDesc);
		stateParamsetDescriptions.put("MASTER",
				new ParamsetDescription(new RpcStruct()));
		// The descriptions map always holds a VALUES entry and an empty MASTER entry, mirroring
		// the two paramsets seeded by the create methods.
		stateChannel.setParamsetDescriptions(stateParamsetDescriptions);
	}

}
