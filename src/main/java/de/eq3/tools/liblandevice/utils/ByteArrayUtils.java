package de.eq3.tools.liblandevice.utils;

/**
 * Byte helpers of the LAN device protocol: big-endian numbers and NUL-terminated strings.
 */
public class ByteArrayUtils {

	/**
	 * @return the string from <code>offset</code> up to the next NUL byte (or the end of the data)
	 */
	public static String readString(byte[] data, int offset) {
		int end = offset;
		while (end < data.length && data[end] != 0) {
			end++;
		}
		// Decoded with the platform's default charset. Without a NUL, the string runs to the end.
		return new String(data, offset, end - offset);
	}

	/**
	 * @return <code>length</code> bytes from <code>offset</code>
	 * @throws IndexOutOfBoundsException when the data is too short
	 */
	public static byte[] readBytes(byte[] data, int offset, int length) {
		if (offset < 0 || length < 0 || offset + length > data.length) {
			throw new IndexOutOfBoundsException("cannot read " + length + " bytes at " + offset + " of " + data.length);
		}
		byte[] result = new byte[length];
		System.arraycopy(data, offset, result, 0, length);
		return result;
	}

	/**
	 * @return the unsigned big-endian number of <code>length</code> bytes (at most 4) at <code>offset</code>
	 */
	public static int readInt(byte[] data, int offset, int length) {
		// Four bytes of 0x80 or more come out negative: FF FF FF FF gives -1.
		return (int) readLong(data, offset, length);
	}

	/**
	 * @return the unsigned big-endian number of <code>length</code> bytes (at most 8) at <code>offset</code>
	 */
	public static long readLong(byte[] data, int offset, int length) {
		long value = 0;
		for (byte b : readBytes(data, offset, length)) {
			// {0x01, 0x02} gives 0x0102 = 258. Length 0 gives 0.
			value = (value << 8) | (b & 0xFF);
		}
		return value;
	}

	/**
	 * @return the lowest <code>length</code> bytes of <code>value</code>, big-endian
	 */
	public static byte[] getBytes(long value, int length) {
		byte[] result = new byte[length];
		for (int i = length - 1; i >= 0; i--) {
			// Higher bytes are dropped: getBytes(0x1234, 1) gives {0x34}. Length 0 gives an empty
			// array.
			result[i] = (byte) value;
			value >>= 8;
		}
		return result;
	}
}
