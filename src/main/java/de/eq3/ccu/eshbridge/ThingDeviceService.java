package de.eq3.ccu.eshbridge;

import de.eq3.cbcs.legacy.bidcos.rpc.objects.ParameterDescription;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.ccu.virtualdevice.service.VirtualDeviceHolder;
import de.eq3.ccu.virtualdevice.service.internal.VirtualDevice;
import de.eq3.ccu.virtualdevice.service.internal.rega.VirtualDeviceHandlerRega;

import org.eclipse.smarthome.core.library.types.DecimalType;
import org.eclipse.smarthome.core.library.types.HSBType;
import org.eclipse.smarthome.core.thing.ChannelUID;
import org.eclipse.smarthome.core.thing.Thing;
import org.eclipse.smarthome.core.thing.ThingStatus;
import org.eclipse.smarthome.core.thing.ThingUID;
import org.eclipse.smarthome.core.types.State;

/**
 * Keeps a virtual device for each light (a thing behind a bridge) in the holder and tells the logic layer of
 * it. A thing's status becomes the value ConnectionState of its channel; a channel state becomes a value:
 * brightness (percent) LEVEL (0..1), temperature (kelvin) WHITE, color_temperature (percent, 0 the coldest)
 * WHITE in kelvin from the parameter's minimum up to 6500, color RGB <code>rgb(r,g,b)</code> or RGBW
 * <code>rgb(r,g,b,255)</code>. A value is set only where the channel has it, and passed on when it changed.
 */
public class ThingDeviceService {

	/**
	 * There is one shared instance. Until init runs, getDevice returns null and createDevice does
	 * nothing.
	 */
	private static final ThingDeviceService instance = new ThingDeviceService();

	private VirtualDeviceHolder virtualDeviceHolder;
	private VirtualDeviceHandlerRega virtualDeviceHandlerRega;

	public static ThingDeviceService getInstance() {
		return instance;
	}

	public void init(VirtualDeviceHolder virtualDeviceHolder, VirtualDeviceHandlerRega virtualDeviceHandlerRega) {
		this.virtualDeviceHandlerRega = virtualDeviceHandlerRega;
		this.virtualDeviceHolder = virtualDeviceHolder;
	}

	/** The device of a light, once (nothing before {@link #init}). */
	public synchronized void createDevice(Thing thing) {
		// There are three cases where nothing is created. A thing without a bridge is not treated
		// as a light. Before init there is no holder. A device already present under the thing's
		// UID is not created twice.
		if (thing.getBridgeUID() == null || virtualDeviceHolder == null || getDevice(thing.getUID().getAsString()) != null) {
			return;
		}
		// The method is synchronized, so the existence check and the add happen together. Two
		// calls for the same thing therefore add one device only.
		ThingDevice device = new ThingDevice(thing);
		virtualDeviceHolder.addDevice(device);
		virtualDeviceHandlerRega.newDevices(device);
		// This runs after the device is known to the logic layer. setValue passes the status on
		// only if the channel already holds a different ConnectionState.
		setValue(device, "ConnectionState", thing.getStatus().name());
	}

	public VirtualDevice getDevice(String name) {
		return virtualDeviceHolder == null ? null : virtualDeviceHolder.getDevice(name);
	}

	void removeDevice(ThingUID thingUID) {
		VirtualDevice device = getDevice(thingUID.getAsString());
		if (device != null) {
			// The device is removed from the holder before the logic layer is told.
			virtualDeviceHolder.removeDevice(device.getAddress());
			virtualDeviceHandlerRega.deleteDevices(device);
		}
	}

	void statusChanged(ThingUID thingUID, ThingStatus status) {
		VirtualDevice device = getDevice(thingUID.getAsString());
		if (device != null) {
			setValue(device, "ConnectionState", status.name());
		}
	}

	void stateUpdated(ChannelUID channelUID, State state) {
		VirtualDevice device = getDevice(channelUID.getThingUID().getAsString());
		if (device == null) {
			return;
		}
		// Channel ids other than these four are ignored.
		switch (channelUID.getId()) {
		case "brightness":
			// Percent becomes a fraction, for example 50 gives 0.5. The state must be a
			// DecimalType, or the cast throws.
			setValue(device, "LEVEL", ((DecimalType) state).doubleValue() / 100);
			break;
		case "temperature":
			setValue(device, "WHITE", ((DecimalType) state).doubleValue());
			break;
		case "color_temperature":
			ParameterDescription white = device.getChannels().get(0).getParamsetDescription("VALUES")
					.getParameterDescription("WHITE");
			// Without a WHITE parameter on the channel, a color temperature has no range and is
			// dropped.
			if (white != null) {
				// With a minimum of 2700, 0 percent gives 6500 K, 100 percent gives 2700 K, and 50
				// percent gives 2700 + 50 * 3800 / 100 = 4600 K. The result is rounded to whole
				// kelvin. The minimum must be a Double, or the cast throws.
				double minimum = (Double) white.getMinimumValue();
				setValue(device, "WHITE",
						(double) Math.round(minimum + (100 - ((DecimalType) state).doubleValue()) * (6500 - minimum) / 100));
			}
			break;
		case "color":
			// For example, components 10, 20, 30 give rgb(10,20,30) for RGB and rgb(10,20,30,255)
			// for RGBW.
			int[] rgb = ((HSBType) state).toRGB();
			String color = rgb[0] + "," + rgb[1] + "," + rgb[2];
			setValue(device, "RGB", "rgb(" + color + ")");
			setValue(device, "RGBW", "rgb(" + color + ",255)");
			break;
		}
	}

	private void setValue(VirtualDevice device, String key, Object value) {
		// This assumes the device's first channel is a ThingChannel, or the cast throws.
		ThingChannel channel = (ThingChannel) device.getChannels().get(0);
		Object old = channel.getParamset("VALUES").get(key);
		// A key the channel does not hold is never set. An equal value is not passed on. The
		// comparison uses equals, so an Integer 1 against a stored Double 1.0 counts as changed.
		if (old != null && !old.equals(value)) {
			RpcStruct set = new RpcStruct();
			set.put(key, value);
			channel.initParamset("VALUES", set);
			virtualDeviceHandlerRega.event(channel, key, value);
		}
	}
}
