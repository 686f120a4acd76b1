/*
 * Converts device configuration parameters between a map of values keyed by decimal id strings and
 * a byte stream. In that stream each entry is a two-byte id, then the value bytes, then a 0xFD
 * separator. Decoding first splits the stream at separators and undoes escapes, then reads each
 * group from its head; the id's entry in the parameter descriptions decides how many bytes to read
 * and how to convert them. Encoding writes entries in sorted id order and escapes any 0xFD or 0xFC
 * byte in ids and values.
 */
package de.eq3.tools.liblandevice.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceConfigurationEncoder {

	
	private static final byte SEPERATOR = (byte) 0xFD;
	/**
	 * Marks the next byte as having had bit 7 cleared, so a value byte 0xFD travels as 0xFC 0x7D.
	 */
	private static final byte ESCAPE = (byte) 0xFC;
	
	public static Map<String, Object> getParameterValues(Map<String, DeviceConfigurationParameter> configurationParameterDescriptions, byte[] payload) {
		Map<String, Object> values = new HashMap<>();
		
		List<Byte> bytes = new ArrayList<>();
		for (byte b : payload) {
			bytes.add(b);
		}

		List<List<Byte>> paramArray = getEncodedID_ParameterByteArrays(bytes);

		for (List<Byte> list: paramArray) {
			
			byte[] idBytes = new byte[2];
			
			// readBytes removes what it reads from the group, so the id has to be taken before the
			// value.
			readBytes(list, idBytes);
			
			int id = ByteArrayUtils.readInt(idBytes, 0, 2);
			String idString = Integer.toString(id);
			DeviceConfigurationParameter parameter = configurationParameterDescriptions.get(idString);
			
			// Ids missing from the descriptions are skipped along with their value bytes.
			if (parameter != null) {
				switch (parameter.getDataType()) {
					case BOOL:
						values.put(idString, readByte(list) != 0);
						break;
					case STRING:
						// The string runs up to the first zero byte; that terminator stays in the
						// group, which is not used again.
						byte[] stringBytes = new byte[list.indexOf((byte) 0)];
						readBytes(list, stringBytes);
						values.put(idString, new String(stringBytes));
						break;
					case UINT8:
						byte[] uint8Bytes = new byte[1];
						readBytes(list, uint8Bytes);
						values.put(idString, ByteArrayUtils.readInt(uint8Bytes, 0, 1));
						break;
					case UINT16:
						byte[] uint16Bytes = new byte[2];
						readBytes(list, uint16Bytes);
						values.put(idString, ByteArrayUtils.readInt(uint16Bytes, 0, 2));
						break;
					case UINT32:
						byte[] uint32Bytes = new byte[4];
						readBytes(list, uint32Bytes);
						// UINT32 values are stored as a long, while UINT8 and UINT16 values are
						// stored as an int.
						values.put(idString, ByteArrayUtils.readLong(uint32Bytes, 0, 4));
						break;
				}				
			}
		}
		
		return values;
	}
	

	public static Map<String, Object> getParameterValues(Map<String, DeviceConfigurationParameter> configurationParameterDescriptions, byte[] payload, int offset) {
		// Decodes from offset to the end of the payload; offset 3 on a 10-byte payload decodes the
		// last 7 bytes.
		return getParameterValues(configurationParameterDescriptions, ByteArrayUtils.readBytes(payload, offset, payload.length - offset));
	}

	/**
	 * Splits at each separator; bytes after the last separator form no group and are discarded.
	 */
	private static List<List<Byte>> getEncodedID_ParameterByteArrays(List<Byte> bytes) {
		boolean escape = false;

		List<Byte> parameterArray = new ArrayList<>();
		List<List<Byte>> outputList = new ArrayList<>();
		
		for (Byte b : bytes) {
			if (b == SEPERATOR) {
				outputList.add(parameterArray);
				parameterArray = new ArrayList<>();
				continue;
			} else if (b == ESCAPE) {
				escape = true;
				continue;
			} else if (escape) {
				// Restores the bit 7 that addBytes cleared: 0x7D becomes 0xFD and 0x7C becomes
				// 0xFC.
				b = (byte) (b | (1 << 7));
				escape = false;
			}
			
			parameterArray.add(b);
		}
		
		return outputList;
	}	
	
	
	public static byte[] getParameterBytes(Map<String, DeviceConfigurationParameter> configurationParameterDescriptions, Map<String, Object> newValues ) {
		List<Byte> bytes = new ArrayList<>();
		
		List<String> ids = new ArrayList<>();
		ids.addAll(newValues.keySet());			
		// Ids sort as strings, so "10" is written before "9".
		Collections.sort(ids);
		
		for (String id : ids) {
			DeviceConfigurationParameter parameter = configurationParameterDescriptions.get(id);
			
			if (parameter != null) {
				int identifier = Integer.parseInt(id);

				addBytes(bytes, ByteArrayUtils.getBytes(identifier, 2));

				switch (parameter.getDataType()) {
					case BOOL:
						// Anything other than Boolean.TRUE, including null, is encoded as 0.
						if (Boolean.TRUE.equals(newValues.get(id))) {
							bytes.add((byte) 0x01);
						} else {
							bytes.add((byte) 0x00);
						}
						break;
					case STRING:
						// Uses the platform default charset, and a zero byte ends the string.
						addBytes(bytes, newValues.get(id).toString().getBytes());
						bytes.add((byte) 0x00);
						break;
					case UINT8:
						// The cast needs an Integer object; any other type throws
						// ClassCastException.
						addBytes(bytes, ByteArrayUtils.getBytes((int) newValues.get(id), 1));
						break;
					case UINT16:
						addBytes(bytes, ByteArrayUtils.getBytes((int) newValues.get(id), 2));
						break;
					case UINT32:
						// The cast needs a Long object here, not an Integer.
						addBytes(bytes, ByteArrayUtils.getBytes((long) newValues.get(id), 4));
						break;
					default:
						break;
				}

				// The decoder only emits a group once it reaches this separator, so every entry
				// must end with one.
				bytes.add(SEPERATOR);
			}
		}
		
		byte[] result = new byte[bytes.size()];
		
		for (int i = 0; i < bytes.size(); i++) {
			result[i] = bytes.get(i);
		}
		
		return result;
	}

	
	/**
	 * Removes and returns the head; an empty list throws IndexOutOfBoundsException.
	 */
	private static byte readByte(List<Byte> bytes) {
		byte b = bytes.get(0);
		bytes.remove(0);
		return b;
	}

	
	private static void readBytes(List<Byte> bytes, byte[] targetArray) {
		for (int i = 0; i < targetArray.length; i++) {
			targetArray[i] = readByte(bytes);
		}
	}

	
	private static void addBytes(List<Byte> list, byte[] newBytes) {
		for (int i = 0; i < newBytes.length; i++) {
			// separator and escape bytes are sent as ESCAPE followed by the byte with bit 7 cleared
			if (newBytes[i] == SEPERATOR || newBytes[i] == ESCAPE) {
				list.add(ESCAPE);
				list.add((byte) (newBytes[i] & 0x7F));
			} else {
				list.add(newBytes[i]);
			}
		}
	}
}
