package de.eq3.ccu.virtualdevice.service.internal.rega;

import de.eq3.ccu.virtualdevice.service.VirtualDeviceHolder;
import de.eq3.ccu.virtualdevice.service.VirtualDeviceListener;
import de.eq3.ccu.virtualdevice.service.internal.VirtualChannel;
import de.eq3.ccu.virtualdevice.service.internal.VirtualDevice;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the central unit's link of its virtual devices to the logic layer (ReGa): prints what it would
 * pass to the logic layer (<code>newDevices</code>, <code>deleteDevices</code>, <code>event</code>), and passes
 * the logic layer's <code>deleteDevice</code> on to its listeners.
 */
public class VirtualDeviceHandlerRega {

	private final VirtualDeviceHolder holder;
	private final List<VirtualDeviceListener> listeners = new CopyOnWriteArrayList<VirtualDeviceListener>();

	public VirtualDeviceHandlerRega(VirtualDeviceHolder holder) {
		this.holder = holder;
	}

	public void addVirtualDeviceListener(VirtualDeviceListener listener) {
		listeners.add(listener);
	}

	public void newDevices(VirtualDevice device) {
		System.out.println("ReGa: newDevices " + device.getAddress() + " " + device.getDeviceDescription().getType());
	}

	public void deleteDevices(VirtualDevice device) {
		System.out.println("ReGa: deleteDevices " + device.getAddress());
	}

	public void event(VirtualChannel channel, String key, Object value) {
		System.out.println("ReGa: event " + channel.getDeviceDescription().get("ADDRESS") + " " + key + " " + value);
	}

	/** The logic layer deletes a device. */
	public void deleteDevice(String address) {
		VirtualDevice device = holder.getDevice(address);
		if (device != null) {
			for (VirtualDeviceListener listener : listeners) {
				listener.deviceRemoved(device);
			}
		}
	}
}
