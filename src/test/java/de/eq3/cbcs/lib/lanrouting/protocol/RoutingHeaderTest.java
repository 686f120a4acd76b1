/*
 * Fills a RoutingHeader once for each IPAddressExtensionControl value, serialises it, parses the
 * bytes into a new header and compares every field and the re-serialised bytes. Parsing takes two
 * calls in order: parseBytes reads the fixed part and returns where it ends, and
 * parseIPAddressControlBytes reads the address bytes after that point and returns how many it
 * consumed, which must be all that is left.
 */
package de.eq3.cbcs.lib.lanrouting.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import de.eq3.cbcs.protocol.hmip.mac.IPAddressExtensionControl;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import java.util.Arrays;
import org.junit.Test;

public class RoutingHeaderTest {

	/**
	 * Fills length bytes counting up from start; bytes(3, 0x10) gives 10 11 12 hex, so every field
	 * carries distinct, recognisable content.
	 */
	private static byte[] bytes(int length, int start) {
		byte[] b = new byte[length];
		for (int i = 0; i < length; i++)
			b[i] = (byte) (start + i);
		return b;
	}

	@Test
	public void roundTripOfEachAddressExtensionForm() throws Exception {
		for (IPAddressExtensionControl control : IPAddressExtensionControl.values()) {
			RoutingHeader header = new RoutingHeader();
			header.setIpAddressExtensionControl(control);
			header.setFrameContentType(RouterFrameContentType.COMPRESSED_ICMP);
			header.setLocalHopLimit((byte) 5);
			header.setMacQoSLow(true);
			header.setSource(bytes(3, 0x10));
			header.setKeyBaseState((byte) 2);
			header.setKeyBase(bytes(3, 0x20));
			header.setRouterSecurityNumber(bytes(8, 0x30));
			header.setMacIntegrityCode(bytes(8, 0x40));
			// Addresses are set only for forms with a positive length; otherwise null, and the
			// parsed header must give null back too.
			byte[] ipDestination = control.getDestinationLength() > 0 ? bytes(control.getDestinationLength(), 0x50) : null;
			byte[] ipSource = control.getSourceLength() > 0 ? bytes(control.getSourceLength(), 0x70) : null;
			header.setIpDestination(ipDestination);
			header.setIpSource(ipSource);
			byte[] raw = ByteArrayUtils.getUsedData(header.getRawHeaderData());

			RoutingHeader parsed = new RoutingHeader();
			int index = parsed.parseBytes(raw);
			// The fixed part ends at 27 for every form, so the address extension never shifts
			// where it ends.
			assertEquals(27, index);
			byte[] addresses = Arrays.copyOfRange(raw, index, raw.length);
			// The control name is the assertion message, so a failure names the form that broke.
			assertEquals(control.name(), addresses.length, parsed.parseIPAddressControlBytes(addresses));
			assertEquals(control, parsed.getIpAddressExtensionControl());
			assertEquals(RouterFrameContentType.COMPRESSED_ICMP, parsed.getFrameContentType());
			// Neither the security control nor the version 8 is set above, so the round trip must
			// produce these values on its own.
			assertEquals(RouterSecurityControl.ROUTER_SECURITY_ENABLED, parsed.getRouterSecurityControl());
			assertEquals(8, parsed.getHomeMaticIPVersion());
			assertEquals(5, parsed.getLocalHopLimit());
			assertEquals(true, parsed.isMacQoSLow());
			assertArrayEquals(header.getSource(), parsed.getSource());
			assertEquals(2, parsed.getKeyBaseState());
			assertArrayEquals(header.getKeyBase(), parsed.getKeyBase());
			assertArrayEquals(header.getRouterSecurityNumber(), parsed.getRouterSecurityNumber());
			assertArrayEquals(header.getMacIntegrityCode(), parsed.getMacIntegrityCode());
			assertArrayEquals(control.name(), ipDestination, parsed.getIpDestination());
			assertArrayEquals(control.name(), ipSource, parsed.getIpSource());
			// Re-serialising the parsed header must yield the same bytes, so no field is lost,
			// reordered or changed in parsing.
			assertArrayEquals(raw, ByteArrayUtils.getUsedData(parsed.getRawHeaderData()));
		}
	}
}
