package de.eq3.ccu.virtualdevice.service.internal;

import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the central unit's VirtualDevice: a device of the central unit itself, with its description and
 * channels.
 */
public class VirtualDevice {

	private final DeviceDescription deviceDescription = new DeviceDescription();
	private final List<VirtualChannel> channels = new ArrayList<VirtualChannel>();

	public VirtualDevice(String address, String type) {
		deviceDescription.put("TYPE", type);
		deviceDescription.put("ADDRESS", address);
	}

	public String getAddress() {
		return (String) deviceDescription.get("ADDRESS");
	}

	public DeviceDescription getDeviceDescription() {
		return deviceDescription;
	}

	public List<VirtualChannel> getChannels() {
		return channels;
	}

	public void addChannel(VirtualChannel channel) {
		channels.add(channel);
	}
}
