package de.eq3.ccu.virtualdevice.service;

import de.eq3.ccu.virtualdevice.service.internal.VirtualDevice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the central unit's VirtualDeviceHolder: the virtual devices by address; its listeners are told
 * of each device removed.
 */
public class VirtualDeviceHolder {

	private final Map<String, VirtualDevice> devices = new ConcurrentHashMap<String, VirtualDevice>();
	private final List<VirtualDeviceListener> listeners = new CopyOnWriteArrayList<VirtualDeviceListener>();

	public void addEventListener(VirtualDeviceListener listener) {
		listeners.add(listener);
	}

	public void addDevice(VirtualDevice device) {
		devices.put(device.getAddress(), device);
	}

	public VirtualDevice getDevice(String address) {
		return devices.get(address);
	}

	public Collection<VirtualDevice> getDevices() {
		return new ArrayList<VirtualDevice>(devices.values());
	}

	public void removeDevice(String address) {
		VirtualDevice device = devices.remove(address);
		if (device != null) {
			for (VirtualDeviceListener listener : listeners) {
				listener.deviceRemoved(device);
			}
		}
	}
}
