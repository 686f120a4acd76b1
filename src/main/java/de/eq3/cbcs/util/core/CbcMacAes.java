package de.eq3.cbcs.util.core;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CCM as the HmIP protocol uses it, split into its two halves: the counter mode encryption
 * ({@link #encryptOrDecrypt}) and the CBC-MAC ({@link #calculateMIC}). Parameters: 16 byte key, 13 byte nonce
 * (so a 2 byte length field, L=2), 4 byte MIC, no associated data.
 * <ul>
 * <li>counter block A<sub>i</sub> = 0x01 | nonce | i (2 bytes), the data is XORed with E(A<sub>1</sub>),
 * E(A<sub>2</sub>), ...</li>
 * <li>B<sub>0</sub> = 0x09 | nonce | length (2 bytes), the CBC-MAC runs over B<sub>0</sub> and the zero padded
 * data; MIC = its first 4 bytes XOR E(A<sub>0</sub>).</li>
 * </ul>
 */
public final class CbcMacAes {

	private static final int BLOCK = 16;

	private static final int MIC_LENGTH = 4;

	private CbcMacAes() {
	}

	/** Encrypts one 16 byte block with AES (ECB). */
	public static byte[] encrypt(byte[] key, byte[] block) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			// A key that is not 16, 24 or 32 bytes long, or a block that is not a multiple of 16
			// bytes, ends as IllegalArgumentException.
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			return cipher.doFinal(block);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("AES encryption failed", e);
		}
	}

	/** CCM counter mode: encrypts plain data, or decrypts encrypted data. */
	public static byte[] encryptOrDecrypt(byte[] key, byte[] data, byte[] nonce) throws InvalidParameterLengthException {
		validate(key, data, nonce);
		byte[] result = new byte[data.length];
		// Counter 0 is kept for E(A0), which masks the MIC, so the key stream starts at 1.
		for (int offset = 0, counter = 1; offset < data.length; offset += BLOCK, counter++) {
			// The flag 0x01 is the length field size minus one, L - 1.
			byte[] stream = encrypt(key, block((byte) 0x01, nonce, counter));
			// A short last block uses only the first bytes of its key stream; since this is an
			// XOR, the same call also decrypts.
			for (int i = 0; i < BLOCK && offset + i < data.length; i++) {
				result[offset + i] = (byte) (data[offset + i] ^ stream[i]);
			}
		}
		return result;
	}

	/** The 4 byte CCM message integrity code of the plain data. */
	public static byte[] calculateMIC(byte[] key, byte[] data, byte[] nonce) throws InvalidParameterLengthException {
		validate(key, data, nonce);
		// 0x09 = 8 * ((4 - 2) / 2) + (2 - 1): a 4 byte MIC, a 2 byte length field and no
		// associated data.
		byte[] mac = encrypt(key, block((byte) 0x09, nonce, data.length));
		for (int offset = 0; offset < data.length; offset += BLOCK) {
			// XORing only the bytes that are present equals zero padding the last block; empty
			// data leaves mac as E(B0).
			for (int i = 0; i < BLOCK && offset + i < data.length; i++) {
				mac[i] ^= data[offset + i];
			}
			mac = encrypt(key, mac);
		}
		byte[] a0 = encrypt(key, block((byte) 0x01, nonce, 0));
		byte[] mic = new byte[MIC_LENGTH];
		for (int i = 0; i < MIC_LENGTH; i++) {
			mic[i] = (byte) (mac[i] ^ a0[i]);
		}
		return mic;
	}

	/**
	 * The nonce of the network key exchange: the last 9 bytes of the joining device's 12 byte SGTIN followed by the
	 * 4 byte nonce of the sender.
	 */
	public static byte[] getNetworkKeyExchangeNonce(byte[] sgtin, byte[] nonce) throws InvalidParameterLengthException {
		ByteArrayUtils.validateParameterLength(sgtin, 12, "sgtin");
		ByteArrayUtils.validateParameterLength(nonce, 4, "nonce");
		// Copying past the end of the 12 byte SGTIN pads the result with zeros up to 13 bytes; the
		// nonce then replaces bytes 9 to 12.
		byte[] result = Arrays.copyOfRange(sgtin, 3, 16);
		System.arraycopy(nonce, 0, result, 9, 4);
		return result;
	}

	private static byte[] block(byte flags, byte[] nonce, int value) {
		byte[] block = new byte[BLOCK];
		block[0] = flags;
		System.arraycopy(nonce, 0, block, 1, 13);
		// Only the low 16 bits fit here; validate keeps the data length at or below 0xffff.
		block[14] = (byte) (value >> 8);
		block[15] = (byte) value;
		return block;
	}

	private static void validate(byte[] key, byte[] data, byte[] nonce) throws InvalidParameterLengthException {
		ByteArrayUtils.validateParameterLength(key, 16, "key");
		ByteArrayUtils.validateParameterLength(nonce, 13, "nonce");
		// The length must fit the 2 byte field of B0; that is at most 4096 counter blocks, so the
		// counter fits as well.
		if (data == null || data.length > 0xffff) {
			throw new InvalidParameterLengthException("Invalid data length");
		}
	}
}
