package de.eq3.tools.liblandevice.utils;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * A request to a LAN device. Requests and responses ({@link UdpResponse}) share one datagram layout:
 * <pre>
 * [0]     protocol version ({@link #PROTOCOL_VERSION})
 * [1..3]  sender id (big-endian)
 * [4]     sender counter
 *         device type id, NUL-terminated ("*" or a prefix ending in "*" matches several)
 *         serial number, NUL-terminated ("*" matches all)
 *         opcode ({@link UdpOpcode})
 *         return code (0 in a request)
 *         payload length (2 bytes, big-endian)
 *         payload
 * </pre>
 * An encrypted request has the opcode {@link UdpOpcode#Crypt}; its payload is the real opcode, the length of the
 * real payload (2 bytes) and the real payload, encrypted with the given cipher (AES/CBC/ZeroBytePadding with the
 * device's key and the IV the device sent).
 */
public class UdpRequest {

	public static final int PROTOCOL_VERSION = 2;

	private final int senderId;
	private final byte senderCounter;
	private final String deviceTypeId;
	private final String serialNumber;
	private final UdpOpcode opcode;
	private final byte[] payload;

	public UdpRequest(int senderId, byte senderCounter, String deviceTypeId, String serialNumber, UdpOpcode opcode) {
		// With an empty payload the length field on the wire is 00 00.
		this(senderId, senderCounter, deviceTypeId, serialNumber, opcode, new byte[0]);
	}

	public UdpRequest(int senderId, byte senderCounter, String deviceTypeId, String serialNumber, UdpOpcode opcode, byte[] payload) {
		this.senderId = senderId;
		this.senderCounter = senderCounter;
		this.deviceTypeId = deviceTypeId;
		this.serialNumber = serialNumber;
		this.opcode = opcode;
		this.payload = payload;
	}

	/**
	 * An encrypted request for <code>opcode</code> and <code>payload</code>.
	 *
	 * @param cipher initialised for encryption with the device's key and IV
	 * @throws IllegalStateException when the cipher fails
	 */
	public UdpRequest(int senderId, byte senderCounter, String deviceTypeId, String serialNumber, UdpOpcode opcode, byte[] payload, Cipher cipher) {
		// The outer opcode is always Crypt, so getOpcode() returns Crypt. The given opcode travels
		// only inside the encrypted payload.
		this(senderId, senderCounter, deviceTypeId, serialNumber, UdpOpcode.Crypt, encrypt(opcode, payload, cipher));
	}

	private static byte[] encrypt(UdpOpcode opcode, byte[] payload, Cipher cipher) {
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		plain.write(opcode.getValue());
		// The real payload length is needed because zero-byte padding makes trailing zeros of the
		// payload look like padding. For example, a 20-byte payload is written as 00 14.
		plain.writeBytes(ByteArrayUtils.getBytes(payload.length, 2));
		plain.writeBytes(payload);
		try {
			return cipher.doFinal(plain.toByteArray());
		} catch (GeneralSecurityException e) {
			// Callers get an unchecked exception, and the cipher's error is kept as its cause.
			throw new IllegalStateException("cannot encrypt the request", e);
		}
	}

	public int getSenderId() {
		return senderId;
	}

	public byte getSenderCounter() {
		return senderCounter;
	}

	public String getDeviceTypeId() {
		return deviceTypeId;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public UdpOpcode getOpcode() {
		return opcode;
	}

	public byte[] getPayload() {
		return payload;
	}

	/**
	 * @return the datagram of this request
	 */
	public byte[] getBytes() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(PROTOCOL_VERSION);
		// Only the low three bytes of the sender id go on the wire, so only ids up to 0xFFFFFF
		// fit. For example, 0x123456 is sent as 12 34 56.
		out.writeBytes(ByteArrayUtils.getBytes(senderId, 3));
		// write(int) sends the low 8 bits, so a counter of -1 goes out as 0xFF.
		out.write(senderCounter);
		out.writeBytes(deviceTypeId.getBytes());
		// UdpResponse reads each string up to this NUL, so the device type id and serial number
		// must contain no NUL byte.
		out.write(0);
		out.writeBytes(serialNumber.getBytes());
		out.write(0);
		out.write(opcode.getValue());
		// The return code is always 0 in a request.
		out.write(0);
		// The length field is two bytes, so the payload can hold at most 65535 bytes. For example,
		// 300 bytes is written as 01 2C.
		out.writeBytes(ByteArrayUtils.getBytes(payload.length, 2));
		out.writeBytes(payload);
		return out.toByteArray();
	}
}
