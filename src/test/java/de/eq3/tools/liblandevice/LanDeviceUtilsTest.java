/*
 * Drives LanDeviceUtils against a LanDeviceStandIn bound to a free port on 127.0.0.1. The class
 * setup points the library's broadcast address, multicast address and port at that server through
 * system properties, and find discovers exactly one device. The first test goes through IP setup,
 * configuration parameters and a firmware update via the bootloader; the second exchanges an AES
 * key and checks which requests succeed with the right or wrong key.
 */
package de.eq3.tools.liblandevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import de.eq3.stubs.landevice.LanDeviceStandIn;
import de.eq3.tools.liblandevice.utils.IPConfiguration;
import de.eq3.tools.liblandevice.utils.UdpDevice;

/**
 * The library against the LAN device stand-in on 127.0.0.1 (a free port).
 */
public class LanDeviceUtilsTest {

	/**
	 * One server is shared by both tests, so a key exchanged in one test would stay in force on
	 * the device; the second test resets it at the end.
	 */
	private static LanDeviceStandIn standIn;

	@BeforeClass
	public static void startStandIn() throws Exception {
		// Port 0 asks for a free port, which the properties below then pass to the library.
		standIn = new LanDeviceStandIn(0, "TEST0000001").start();
		System.setProperty("liblandevice.broadcast.address", "127.0.0.1");
		System.setProperty("liblandevice.multicast.address", "127.0.0.1");
		System.setProperty("liblandevice.port", Integer.toString(standIn.getPort()));
	}

	@AfterClass
	public static void stopStandIn() {
		standIn.close();
	}

	private static UdpDevice find() throws Exception {
		// Every call runs a new discovery and must find exactly the one device, returned as a
		// fresh UdpDevice object.
		Set<UdpDevice> devices = DeviceFinder.listCubes(300, "eQ3-", true, false);
		assertEquals(1, devices.size());
		return devices.iterator().next();
	}

	@Test
	public void findConfigureAndUpdate() throws Exception {
		UdpDevice device = find();
		assertEquals("TEST0000001", device.getSerialNumber());
		// The reported type is LanDeviceStandIn.TYPE with "App" appended, which marks the
		// application rather than the bootloader as running.
		assertEquals(LanDeviceStandIn.TYPE + "App", device.getType());
		LanDeviceUtils lan = new LanDeviceUtils(1000);
		assertTrue(lan.identify(device));
		assertEquals(standIn.getPort(), device.getServiceProtocols().get(0).getPort());

		IPConfiguration configuration = new IPConfiguration();
		configuration.setIpAddress(InetAddress.getByName("10.1.2.3"));
		configuration.setDefaultGateway(InetAddress.getByName("10.1.2.1"));
		configuration.setNetmask(InetAddress.getByName("255.255.255.0"));
		configuration.setPrimaryDNS(InetAddress.getByName("10.1.2.4"));
		configuration.setSecondaryDNS(InetAddress.getByName("10.1.2.5"));
		configuration.setDnsName("router-1");
		assertTrue(lan.setIPConfiguration(device, configuration));
		// The stored configuration is cleared so the next assertions can only pass if
		// getIPConfiguration fills it again from the device.
		device.setIpConfiguration(null);
		assertTrue(lan.getIPConfiguration(device));
		IPConfiguration read = device.getIpConfiguration();
		assertEquals(configuration.getIpAddress(), read.getIpAddress());
		assertEquals(configuration.getNetmask(), read.getNetmask());
		assertEquals(configuration.getSecondaryDNS(), read.getSecondaryDNS());
		assertEquals("router-1", read.getDnsName());
		assertFalse(read.isDhcpEnabled());
		assertTrue(read.isDefaultCrypt());
		// The runtime configuration is read with a separate call and kept apart from the stored
		// one.
		assertTrue(lan.getRuntimeIPConfiguration(device));
		assertEquals(InetAddress.getByName("10.1.2.1"), device.getRuntimeIPConfiguration().getDefaultGateway());

		assertTrue(lan.getDeviceConfigurationParameterDescription(device));
		assertEquals("cu_SNr_or_SGTIN", device.getConfigurationParameterDescriptions().get("3").getName());
		Map<String, Object> values = new HashMap<>();
		// Parameter "2" is a long and "3" a string; both types must come back unchanged.
		values.put("2", 0xFDFC0102L);
		values.put("3", "3014F711A0000000");
		assertTrue(lan.setDeviceConfigurationParameter(device, values));
		// The parameter map is cleared so that the next read, for "3" alone, fills it with exactly
		// one entry.
		device.getConfigurationParameter().clear();
		assertTrue(lan.getDeviceConfigurationParameter(device, "3"));
		assertEquals("{3=3014F711A0000000}", device.getConfigurationParameter().toString());
		// "*" fetches every parameter, including "5", which was never set here.
		assertTrue(lan.getDeviceConfigurationParameter(device, "*"));
		assertEquals(0xFDFC0102L, device.getConfigurationParameter().get("2"));
		assertEquals(80, device.getConfigurationParameter().get("5"));

		File firmware = File.createTempFile("landevice", ".eq3");
		firmware.deleteOnExit();
		// Each line of the file ends up at the server as one frame holding the bytes of its second
		// field, in file order.
		Files.writeString(firmware.toPath(), "0003 0A0B0C\n0002 FDFC\n");
		assertFalse("only the bootloader takes an update", lan.firmwareUpdate(device, firmware.getPath()));
		// The firmware update only succeeds after startBootloader, and startApplication switches
		// back at the end.
		assertTrue(lan.startBootloader(device));
		assertTrue(lan.firmwareUpdate(device, firmware.getPath()));
		List<byte[]> frames = standIn.getFirmware();
		assertEquals(2, frames.size());
		assertArrayEquals(new byte[] { 0x0A, 0x0B, 0x0C }, frames.get(0));
		assertArrayEquals(new byte[] { (byte) 0xFD, (byte) 0xFC }, frames.get(1));
		assertTrue(lan.startApplication(device));
	}

	@Test
	public void onceKeyedRequestsAreRetriedEncrypted() throws Exception {
		UdpDevice device = find();
		LanDeviceUtils lan = new LanDeviceUtils(1000);
		byte[] key = "0123456789abcdef".getBytes();
		assertTrue(lan.keyExchange(device, key));
		// After the exchange the key counts as proved only once an encrypted request has
		// succeeded.
		assertFalse(device.isAesKeyProved());
		try {
			// A second discovery gives a separate object for the same device, so giving it a wrong
			// key leaves the first object untouched.
			UdpDevice wrongKey = find();
			wrongKey.setAesKey("fedcba9876543210".getBytes());
			assertFalse(lan.setTestStatus(wrongKey, (byte) 7));
			assertTrue(lan.setTestStatus(device, (byte) 7));
			assertTrue(device.isAesKeyProved());
			// The local value is reset so getTestStatus can only pass by reading 7 from the
			// device.
			device.setTeststatus((byte) 0);
			assertTrue(lan.getTestStatus(device));
			assertEquals(7, device.getTeststatus());
			byte[] newKey = "abcdef0123456789".getBytes();
			// A new key can be exchanged while the old one is in force, and the device object then
			// holds the new key.
			assertTrue(lan.keyExchange(device, newKey));
			assertArrayEquals(newKey, device.getAesKey());
			assertTrue(lan.getTestStatus(device));
		} finally {
			// The factory reset in finally drops the key even if an assertion failed, so the other
			// test can still talk in plain form.
			assertTrue(lan.startFacotryReset(device));
		}
		// A freshly found device with no key succeeds, which shows that the reset cleared the key
		// on the device.
		assertTrue(lan.getTestStatus(find()));
	}
}
