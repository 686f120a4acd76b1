package de.eq3.ccu.virtualdevice.service;

import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.ParameterDescription;
import de.eq3.ccu.virtualdevice.service.internal.VirtualDevice;

/**
 * Stand-in for the central unit's VirtualChannelFactory: the descriptions of a virtual channel and of its
 * parameters, as the XML-RPC API passes them.
 */
public class VirtualChannelFactory {

	protected VirtualChannelFactory() {
	}

	/** Channel <code>index</code> of the device: address <code>device:index</code>. */
	protected static DeviceDescription createBaseChannelDescription(VirtualDevice device, String type, int index) {
		DeviceDescription description = new DeviceDescription();
		description.put("TYPE", type);
		description.put("ADDRESS", device.getAddress() + ":" + index);
		description.put("PARENT", device.getAddress());
		description.put("INDEX", index);
		return description;
	}

	protected static ParameterDescription createBaseFloatParameterDescription(String id, String control, Double min,
			Double max, Double defaultValue, int tabOrder, String unit) {
		ParameterDescription description = createBaseParameterDescription("FLOAT", id, control, defaultValue, tabOrder);
		description.put("MIN", min);
		description.put("MAX", max);
		description.put("UNIT", unit);
		return description;
	}

	protected static ParameterDescription createBaseStringParameterDescription(String id, String defaultValue,
			String control, int tabOrder) {
		return createBaseParameterDescription("STRING", id, control, defaultValue, tabOrder);
	}

	private static ParameterDescription createBaseParameterDescription(String type, String id, String control,
			Object defaultValue, int tabOrder) {
		ParameterDescription description = new ParameterDescription();
		description.put("TYPE", type);
		description.put("ID", id);
		description.put("CONTROL", control);
		description.put("DEFAULT", defaultValue);
		description.put("TAB_ORDER", tabOrder);
		return description;
	}
}
