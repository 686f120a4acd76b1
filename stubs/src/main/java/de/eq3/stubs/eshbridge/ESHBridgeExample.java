package de.eq3.stubs.eshbridge;

import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.ccu.eshbridge.HmESHBridge;
import de.eq3.ccu.virtualdevice.service.VirtualDeviceHolder;
import de.eq3.ccu.virtualdevice.service.internal.VirtualChannel;
import de.eq3.ccu.virtualdevice.service.internal.VirtualDevice;
import de.eq3.ccu.virtualdevice.service.internal.rega.VirtualDeviceHandlerRega;

import org.eclipse.smarthome.core.thing.Thing;


/**
 * The central unit's side of the ESH bridge, as its virtual-device service runs it: creates the holder and the
 * ReGa handler, initializes {@link HmESHBridge}, adds the Hue and the Lightify gateway at an address (or, with
 * <code>scan</code>, finds them by scanning), waits while the bridge scans, and prints the gateways' addresses,
 * the thing counts, the things and the virtual devices with their channels. Then it sets a color and a level on each RGBW
 * light and a white on each tunable white light through their virtual channels, prints their values two
 * polls later, deletes the plug (as the logic layer would) and watches the lights (the ReGa handler prints their
 * events) until a line or the end of standard input.
 * <p>
 * Start: <code>java [settings] -cp target/hmip-server.jar de.eq3.stubs.eshbridge.ESHBridgeExample [address | scan]</code>
 * (address 127.0.0.1 by default); see README for the settings.
 */
public class ESHBridgeExample {

	public static void main(String[] args) throws Exception {
		String address = args.length > 0 ? args[0] : "127.0.0.1";
		VirtualDeviceHolder holder = new VirtualDeviceHolder();
		VirtualDeviceHandlerRega rega = new VirtualDeviceHandlerRega(holder);
		HmESHBridge bridge = HmESHBridge.getInstance();
		bridge.initialize(null, holder, rega);
		System.out.println("Things at start: hue " + bridge.getHueThingCount() + ", lightify " + bridge.getLightifyThingCount());

		for (String bindingId : new String[] { "hue", "lightify" }) {
			if (address.equals("scan")) {
				bridge.scanGateway(bindingId);
			} else {
				bridge.addGateway(bindingId, address);
				for (int i = 0; i < 15 && !bridge.isScanning(); i++) {
					Thread.sleep(1000);
				}
			}
			while (bridge.isScanning()) {
				Thread.sleep(1000);
			}
			System.out.println("Gateway " + bindingId + ": " + bridge.getGatewayIP(bindingId));
		}
		System.out.println("Things: hue " + bridge.getHueThingCount() + ", lightify " + bridge.getLightifyThingCount());
		for (String bindingId : new String[] { "hue", "lightify" }) {
			for (Thing thing : bridge.getDevices(bindingId)) {
				System.out.println("  " + thing + " " + thing.getStatus());
			}
		}
		for (VirtualDevice device : holder.getDevices()) {
			System.out.println("Device " + device.getAddress() + " " + device.getDeviceDescription().getType());
			for (VirtualChannel channel : device.getChannels()) {
				System.out.println("  channel " + channel.getDeviceDescription().get("ADDRESS") + " "
						+ channel.getDeviceDescription().getType() + " " + channel.getParamset("VALUES"));
			}
		}

		for (VirtualDevice device : holder.getDevices()) {
			VirtualChannel channel = device.getChannels().get(0);
			switch (device.getDeviceDescription().getType()) {
			case "VIR-LG-RGBW-DIM":
				channel.putParamset("VALUES", value("RGBW", "rgb(255,0,0,255)"));
				channel.putParamset("VALUES", value("LEVEL", 0.5));
				break;
			case "VIR-LG-WHITE-DIM":
				channel.putParamset("VALUES", value("LEVEL", 0.8));
				channel.putParamset("VALUES", value("WHITE", 4000.0));
				break;
			}
		}
		Thread.sleep(5000);
		for (VirtualDevice device : holder.getDevices()) {
			System.out.println("Values of " + device.getAddress() + ": " + device.getChannels().get(0).getParamset("VALUES"));
		}

		for (VirtualDevice device : holder.getDevices()) {
			if (device.getAddress().startsWith("lightify:0x0010:")) {
				System.out.println("Deleting " + device.getAddress());
				rega.deleteDevice(device.getAddress());
			}
		}
		System.out.println("Things: hue " + bridge.getHueThingCount() + ", lightify " + bridge.getLightifyThingCount()
				+ "; watching the lights until a line or the end of standard input");
		System.in.read();
		System.exit(0);
	}

	private static RpcStruct value(String key, Object value) {
		RpcStruct set = new RpcStruct();
		set.put(key, value);
		return set;
	}
}
