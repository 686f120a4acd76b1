package de.eq3.stubs.landevice;

import java.util.Collections;
import java.util.Set;

import de.eq3.tools.liblandevice.DeviceFinder;
import de.eq3.tools.liblandevice.LanDeviceUtils;
import de.eq3.tools.liblandevice.utils.UdpDevice;

/**
 * The README's example of the LAN device library: finds the LAN devices (here the {@link LanDeviceStandIn}) with
 * DeviceFinder.listCubes and runs a few LanDeviceUtils calls against each. It sends to 127.0.0.1 unless
 * liblandevice.broadcast.address / liblandevice.multicast.address say otherwise.
 */
public class LanDeviceExample {

	public static void main(String[] args) throws Exception {
		System.getProperties().putIfAbsent("liblandevice.broadcast.address", "127.0.0.1");
		System.getProperties().putIfAbsent("liblandevice.multicast.address", "127.0.0.1");
		Set<UdpDevice> devices = DeviceFinder.listCubes(1000, "", true, false);
		System.out.println("found " + devices);
		LanDeviceUtils lan = new LanDeviceUtils(1000);
		for (UdpDevice device : devices) {
			System.out.println("identify: " + lan.identify(device) + ", " + device.getType() + " version " + device.getVersion()
					+ " services " + device.getServiceProtocols());
			System.out.println("getRuntimeIPConfiguration: " + lan.getRuntimeIPConfiguration(device) + "\n" + device.getRuntimeIPConfiguration());
			System.out.println("getIPConfiguration: " + lan.getIPConfiguration(device) + "\n" + device.getIpConfiguration());
			System.out.println("getDeviceConfigurationParameterDescription: " + lan.getDeviceConfigurationParameterDescription(device)
					+ " " + device.getConfigurationParameterDescriptions().values());
			System.out.println("getDeviceConfigurationParameter: " + lan.getDeviceConfigurationParameter(device, "*") + " " + device.getConfigurationParameter());
			Object port = device.getConfigurationParameter().get("5");
			System.out.println("setDeviceConfigurationParameter http_port=" + ((Integer) port + 1) + ": "
					+ lan.setDeviceConfigurationParameter(device, Collections.singletonMap("5", (Integer) port + 1)));
		}
		lan.close();
	}
}
