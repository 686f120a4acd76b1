package de.eq3.ccu.virtualdevice.service;

import de.eq3.ccu.virtualdevice.service.internal.VirtualDevice;

/**
 * Stand-in for the listener of the central unit's virtual-device service: told when a virtual device is
 * removed from the holder or deleted by the logic layer.
 */
public interface VirtualDeviceListener {

	void deviceRemoved(VirtualDevice device);
}
