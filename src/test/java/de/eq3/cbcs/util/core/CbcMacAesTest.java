/*
 * Checks CbcMacAes against BouncyCastle's AES-CCM with a 32-bit tag. For one seeded key and
 * 13-byte nonce and several payload lengths, encryptOrDecrypt must match the CCM ciphertext body
 * and calculateMIC its four trailing tag bytes, and a second encryptOrDecrypt must give back the
 * plain data.
 */
package de.eq3.cbcs.util.core;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;
import java.util.Random;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Test;

public class CbcMacAesTest {

	@Test
	public void encryptionAndMicAreAesCcmWithFourByteMic() throws Exception {
		// The fixed seed 7 makes key, nonce and data the same on every run, so a failure can be
		// repeated.
		Random random = new Random(7);
		byte[] key = new byte[16];
		byte[] nonce = new byte[13];
		random.nextBytes(key);
		random.nextBytes(nonce);
		// The lengths cover empty input, a partial block, exactly one 16-byte block and several
		// blocks with a remainder.
		for (int length : new int[] { 0, 5, 16, 37 }) {
			byte[] data = new byte[length];
			random.nextBytes(data);

			CCMBlockCipher ccm = new CCMBlockCipher(AESEngine.newInstance());
			// A 32-bit MAC size makes CCM append a 4-byte tag, so getOutputSize(37) is 41.
			ccm.init(true, new AEADParameters(new KeyParameter(key), 32, nonce));
			byte[] expected = new byte[ccm.getOutputSize(length)];
			ccm.doFinal(expected, ccm.processBytes(data, 0, length, expected, 0));

			byte[] encrypted = CbcMacAes.encryptOrDecrypt(key, data, nonce);
			// The CCM output is body then tag: for length 5 the body is bytes 0 to 4 and the MIC
			// bytes 5 to 8.
			assertArrayEquals(Arrays.copyOf(expected, length), encrypted);
			assertArrayEquals(Arrays.copyOfRange(expected, length, length + 4), CbcMacAes.calculateMIC(key, data, nonce));
			assertArrayEquals(data, CbcMacAes.encryptOrDecrypt(key, encrypted, nonce));
		}
	}

	@Test(expected = InvalidParameterLengthException.class)
	public void aNonceOfTheWrongLengthIsRefused() throws Exception {
		// The 12-byte nonce, one byte shorter than the 13 bytes accepted above, must raise
		// InvalidParameterLengthException.
		CbcMacAes.calculateMIC(new byte[16], new byte[4], new byte[12]);
	}
}
