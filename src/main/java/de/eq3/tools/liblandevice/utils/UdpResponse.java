package de.eq3.tools.liblandevice.utils;

/**
 * A datagram from a LAN device, parsed in the layout that {@link UdpRequest} describes. The data may be longer than
 * the datagram (a whole receive buffer): the payload length says where it ends.
 */
public class UdpResponse {

	private final int protocolVersion;
	private final int senderId;
	private final byte senderCounter;
	private final String deviceTypeId;
	private final String serialNumber;
	private final UdpOpcode opcode;
	private final int returnCode;
	private final byte[] payload;

	/**
	 * @throws IndexOutOfBoundsException when the data is shorter than its layout
	 */
	public UdpResponse(byte[] data) {
		// Masking reads the byte unsigned, so versions above 127 come out as 128..255 instead of
		// negative.
		protocolVersion = data[0] & 0xFF;
		senderId = ByteArrayUtils.readInt(data, 1, 3);
		senderCounter = data[4];
		int index = 5;
		deviceTypeId = ByteArrayUtils.readString(data, index);
		// This skips the string's bytes and its NUL. For example, "*" moves the index on by 2.
		index += deviceTypeId.getBytes().length + 1;
		serialNumber = ByteArrayUtils.readString(data, index);
		index += serialNumber.getBytes().length + 1;
		// An unknown opcode byte is stored as null.
		opcode = UdpOpcode.getByValue(data[index]);
		returnCode = data[index + 1] & 0xFF;
		int length = ByteArrayUtils.readInt(data, index + 2, 2);
		// Only `length` bytes are taken, so any rest of the receive buffer after the payload is
		// ignored.
		payload = ByteArrayUtils.readBytes(data, index + 4, length);
	}

	public int getProtocolVersion() {
		return protocolVersion;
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

	/**
	 * @return 0 not OK, 1 and 2 OK, 3 the device wants the request encrypted (the payload is the IV)
	 */
	public int getReturnCode() {
		return returnCode;
	}

	public byte[] getPayload() {
		return payload;
	}
}
