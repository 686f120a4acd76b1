/*
 * Checks the LAN device byte codings by round trip. Configuration parameters, built from
 * "id,name,TYPE" descriptions, are encoded to bytes and must decode back to equal values. A UDP
 * request's datagram, read as a response, must give back every header field and the payload.
 */
package de.eq3.tools.liblandevice.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class LanDeviceProtocolTest {

	/**
	 * Keys each parsed description by its id, so a later description with the same id replaces the
	 * earlier one.
	 */
	private static Map<String, DeviceConfigurationParameter> descriptions(String... descriptions) {
		Map<String, DeviceConfigurationParameter> result = new HashMap<>();
		for (String description : descriptions) {
			DeviceConfigurationParameter parameter = new DeviceConfigurationParameter(description);
			result.put(parameter.getId(), parameter);
		}
		return result;
	}

	@Test
	public void separatorAndEscapeBytesAreEscaped() {
		Map<String, DeviceConfigurationParameter> uint8 = descriptions("1,a,UINT8", "253,b,UINT8");
		Map<String, Object> values = new HashMap<>();
		values.put("1", 0xFD);
		values.put("253", 0xFC);
		byte[] bytes = DeviceConfigurationEncoder.getParameterBytes(uint8, values);
		// Each parameter is a two-byte id, then its value, then 0xFD. Any 0xFC or 0xFD inside
		// becomes 0xFC followed by the byte xor 0x80. So id 253 gives 00 FC 7D, and value 0xFC
		// gives FC 7C.
		assertArrayEquals(new byte[] { 0, 1, (byte) 0xFC, 0x7D, (byte) 0xFD, 0, (byte) 0xFC, 0x7D, (byte) 0xFC, 0x7C, (byte) 0xFD }, bytes);
		assertEquals(values, DeviceConfigurationEncoder.getParameterValues(uint8, bytes));
	}

	@Test
	public void everyDataTypeBothWays() {
		Map<String, DeviceConfigurationParameter> all = descriptions("1,b,BOOL", "2,s,STRING", "3,u8,UINT8", "4,u16,UINT16", "5,u32,UINT32");
		Map<String, Object> values = new HashMap<>();
		values.put("1", true);
		values.put("2", "3014F711A0001F");
		values.put("3", 200);
		// 0xFCFD and 0xFDFC00FF put escape bytes inside multi-byte values. The UINT32 value is
		// given as a long because the decoded map must equal this one.
		values.put("4", 0xFCFD);
		values.put("5", 0xFDFC00FFL);
		byte[] bytes = DeviceConfigurationEncoder.getParameterBytes(all, values);
		// Only the start is fixed: id 00 01, true as 1, then the 0xFD separator.
		assertArrayEquals(new byte[] { 0, 1, 1, (byte) 0xFD }, ByteArrayUtils.readBytes(bytes, 0, 4));
		assertEquals(values, DeviceConfigurationEncoder.getParameterValues(all, bytes));
		values.put("1", false);
		byte[] framed = DeviceConfigurationEncoder.getParameterBytes(all, values);
		// Two zero bytes ahead of the frame, which the offset overload must skip.
		byte[] withHeader = new byte[framed.length + 2];
		System.arraycopy(framed, 0, withHeader, 2, framed.length);
		assertEquals(values, DeviceConfigurationEncoder.getParameterValues(all, withHeader, 2));
	}

	@Test
	public void aRequestReadsBackAsWritten() {
		byte[] payload = { 0, 5, (byte) 0xFF };
		// Counter 200 does not fit a signed byte, so it is compared as the byte it was cast to.
		byte[] datagram = new UdpRequest(0xABCDEF, (byte) 200, "eQ3-*", "*", UdpOpcode.SetDeviceSpecificConfig, payload).getBytes();
		UdpResponse read = new UdpResponse(java.util.Arrays.copyOf(datagram, 256)); // a whole receive buffer
		assertEquals(UdpRequest.PROTOCOL_VERSION, read.getProtocolVersion());
		assertEquals(0xABCDEF, read.getSenderId());
		assertEquals((byte) 200, read.getSenderCounter());
		assertEquals("eQ3-*", read.getDeviceTypeId());
		assertEquals("*", read.getSerialNumber());
		assertEquals(UdpOpcode.SetDeviceSpecificConfig, read.getOpcode());
		// The request leaves the return code that a response reads at 0.
		assertEquals(0, read.getReturnCode());
		// The payload must come back at its own length despite the zero padding after it.
		assertArrayEquals(payload, read.getPayload());
	}
}
