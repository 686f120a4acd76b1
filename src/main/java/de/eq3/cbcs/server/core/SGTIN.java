package de.eq3.cbcs.server.core;

import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.math.BigInteger;

/**
 * A device id read as GS1 SGTIN-96 (12 bytes, given as 24 hex digits): header (8 bits), filter (3), partition (3),
 * company prefix and item reference (44 bits together, split as the partition says) and serial number (38 bits).
 * The OEM prefix of the serial number is its first 8 bits, as 2 hex digits.
 */
public class SGTIN {

	private static final int SGTIN_LENGTH = 12;
	private static final int SERIAL_NUMBER_BITS = 38;
	private static final int COMPANY_PREFIX_AND_ITEM_REFERENCE_BITS = 44;
	/** bits of the company prefix by partition value */
	private static final int[] COMPANY_PREFIX_BITS = { 40, 37, 34, 30, 27, 24, 20 };

	private final long companyPrefix;
	private final long serialNumber;

	/**
	 * @param sgtin the SGTIN as hex string
	 * @throws InvalidParameterLengthException if it is not 12 bytes long
	 */
	public SGTIN(String sgtin) throws InvalidParameterLengthException {
		byte[] data = ByteArrayUtils.getBytes(sgtin);
		// The hex string must give exactly 12 bytes, i.e. 24 hex digits.
		ByteArrayUtils.validateParameterLength(data, SGTIN_LENGTH, "SGTIN");
		// Signum 1 reads the top bit as part of the magnitude, so a header byte of 0x80 or above
		// gives no negative number.
		BigInteger value = new BigInteger(1, data);

		serialNumber = bits(value, 0, SERIAL_NUMBER_BITS);
		long companyPrefixAndItemReference = bits(value, SERIAL_NUMBER_BITS, COMPANY_PREFIX_AND_ITEM_REFERENCE_BITS);
		// The partition lies in bits 82-84 counted from the low end; the filter and header above
		// it are not read.
		int partition = (int) bits(value, SERIAL_NUMBER_BITS + COMPANY_PREFIX_AND_ITEM_REFERENCE_BITS, 3);
		// Only partitions 0 to 6 have a company prefix length; 7 throws.
		if (partition >= COMPANY_PREFIX_BITS.length) {
			throw new IllegalArgumentException("Invalid SGTIN partition " + partition + " in " + sgtin);
		}
		// For example, partition 5 gives a 24 bit company prefix and 20 bits of item reference.
		int itemReferenceBits = COMPANY_PREFIX_AND_ITEM_REFERENCE_BITS - COMPANY_PREFIX_BITS[partition];
		companyPrefix = companyPrefixAndItemReference >>> itemReferenceBits;
	}

	private static long bits(BigInteger value, int offset, int count) {
		// longValue keeps the low 64 bits, and the mask then keeps count bits; every count used
		// here is at most 44.
		return value.shiftRight(offset).longValue() & ((1L << count) - 1);
	}

	public long getCompanyPrefix() {
		return companyPrefix;
	}

	/** the first 8 bits of the serial number as 2 hex digits */
	public String getSerialNumberOemPrefix() {
		// Shifting by 30 leaves the top 8 of the 38 serial bits, 0 to 255, always printed as two
		// upper case hex digits.
		return String.format("%02X", serialNumber >>> (SERIAL_NUMBER_BITS - 8));
	}
}
