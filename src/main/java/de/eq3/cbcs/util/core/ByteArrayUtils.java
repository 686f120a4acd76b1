package de.eq3.cbcs.util.core;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Conversions between byte arrays, hex strings and big-endian numbers.
 */
public final class ByteArrayUtils {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private ByteArrayUtils() {
	}

	/** Upper-case hex string of the bytes, "" for null. */
	public static String getHexString(byte[] data) {
		if (data == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// The mask drops the sign bits that b >> 4 copies in, so (byte) 0xA5 gives "A5".
			sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
		}
		return sb.toString();
	}

	/** The bytes of a hex string (an odd length gets a leading 0). */
	public static byte[] getBytes(String hex) {
		if (hex == null) {
			return new byte[0];
		}
		String s = hex.trim();
		if (s.length() % 2 != 0) {
			// "ABC" becomes "0ABC", which gives 0x0A 0xBC; a non-hex character throws
			// NumberFormatException.
			s = "0" + s;
		}
		byte[] result = new byte[s.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return result;
	}

	/** The value as a big-endian array of the given length. */
	public static byte[] getBytes(long value, int length) {
		byte[] result = new byte[length];
		// Keeps the low length bytes, most significant first: getBytes(0x1234, 3) gives 00 12 34,
		// and a longer value is cut at the top.
		for (int i = length - 1; i >= 0; i--) {
			result[i] = (byte) value;
			value >>= 8;
		}
		return result;
	}

	public static byte[] readBytes(byte[] data, int offset, int length) throws InvalidParameterLengthException {
		// Null data also ends here, as this checked exception rather than a NullPointerException.
		if (data == null || offset < 0 || length < 0 || offset + length > data.length) {
			throw new InvalidParameterLengthException("Cannot read " + length + " bytes at " + offset);
		}
		return Arrays.copyOfRange(data, offset, offset + length);
	}

	/** Reads a big-endian unsigned number of up to 4 bytes. */
	public static int readInt(byte[] data, int offset, int length) throws InvalidParameterLengthException {
		return (int) readLong(data, offset, length);
	}

	/** Reads a big-endian unsigned number of up to 8 bytes. */
	public static long readLong(byte[] data, int offset, int length) throws InvalidParameterLengthException {
		long value = 0;
		for (byte b : readBytes(data, offset, length)) {
			value = (value << 8) | (b & 0xff);
		}
		return value;
	}

	/** The bytes written to the buffer so far (0 to its position). */
	public static byte[] getUsedData(ByteBuffer buffer) {
		// Needs a heap buffer, because array() throws for a direct or read-only one.
		return Arrays.copyOf(buffer.array(), buffer.position());
	}

	public static void validateParameterLength(byte[] parameter, int length, String name)
			throws InvalidParameterLengthException {
		if (parameter == null || parameter.length != length) {
			throw new InvalidParameterLengthException("Parameter " + name + " must be " + length + " bytes long");
		}
	}

	/**
	 * The key as a key string: Base32 (A-Z, 2-7) in groups of four characters separated by '-', as printed on the
	 * device.
	 */
	public static String convertBytesToKeysString(byte[] key) {
		String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
		StringBuilder sb = new StringBuilder();
		int buffer = 0;
		int bits = 0;
		for (byte b : key) {
			// Only the lowest bits of buffer are read, so the upper bits it shifts out do not
			// matter.
			buffer = (buffer << 8) | (b & 0xff);
			bits += 8;
			while (bits >= 5) {
				sb.append(alphabet.charAt((buffer >> (bits - 5)) & 0x1f));
				bits -= 5;
			}
		}
		if (bits > 0) {
			// Leftover bits are padded with zeros on the right; 16 bytes are 128 bits, which give
			// 25 full characters plus one from the last 3 bits.
			sb.append(alphabet.charAt((buffer << (5 - bits)) & 0x1f));
		}
		// The step is 5 because each dash lengthens the string; testing the growing length leaves
		// no trailing dash, so 8 characters give "ABCD-EFGH".
		for (int i = 4; i < sb.length(); i += 5) {
			sb.insert(i, '-');
		}
		return sb.toString();
	}
}
