package de.eq3.ccu.eshbridge;

import de.eq3.ccu.virtualdevice.service.VirtualDeviceListener;
import de.eq3.ccu.virtualdevice.service.internal.VirtualDevice;

/**
 * Deletes the thing of a virtual device that the central unit removed or the logic layer deleted. (When the
 * thing went first, the holder's removal comes back here and finds no thing to delete.)
 */
public class ThingDeviceListener implements VirtualDeviceListener {

	private final HmESHBridge bridge;

	public ThingDeviceListener(HmESHBridge bridge) {
		this.bridge = bridge;
	}

	@Override
	public void deviceRemoved(VirtualDevice device) {
		// Other virtual devices pass through untouched, because only a ThingDevice has a thing to
		// delete.
		if (device instanceof ThingDevice) {
			bridge.deleteThing(device);
		}
	}
}
