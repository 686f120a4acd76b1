/*
 * Derives a routing key from a network key and a three-byte key base, checks it against one
 * AES-ECB block computed here directly, then encrypts a fixed frame under that key and decrypts it
 * again. The datagram helper fills a RoutingHeader and hands it with the frame to
 * RoutedFrame.encrypt. The decrypt helper parses a fresh header from the datagram and passes the
 * bytes after it to RoutedFrame.decrypt, whose null result marks a rejected datagram.
 */
package de.eq3.cbcs.lib.lanrouting.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import de.eq3.cbcs.lib.lanrouting.util.RoutingKey;
import de.eq3.cbcs.protocol.hmip.mac.IPAddressExtensionControl;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class RoutedFrameTest {

	private static final byte[] NETWORK_KEY = ByteArrayUtils.getBytes("399F9CBF9294ECC433290B2334A839FF");
	private static final byte[] KEY_BASE = ByteArrayUtils.getBytes("A1B2C3");
	private static final byte[] FRAME = ByteArrayUtils.getBytes("8E0011223300000110050001C8");

	@Test
	public void routingKeyIsTheNetworkKeysAesOfTheKeyBaseAndTheHeaderIsChecked() throws Exception {
		// AES with the network key (its last byte counted up) of the key base at 1, 5, 9 and 13
		Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
		// The network key is cloned so that counting up its last byte leaves the shared constant
		// unchanged for generateRoutingKey on the next line.
		byte[] key = NETWORK_KEY.clone();
		key[15]++;
		// With NoPadding and a single 16-byte input block, doFinal returns exactly one 16-byte
		// block, the length the routing key is compared against.
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		byte[] block = ByteArrayUtils.getBytes("00A1B2C300A1B2C300A1B2C300A1B2C3");
		byte[] routingKey = RoutingKey.generateRoutingKey(NETWORK_KEY, KEY_BASE).getRoutingKey();
		assertArrayEquals(aes.doFinal(block), routingKey);

		byte[] datagram = datagram(routingKey);
		assertArrayEquals(FRAME, decrypt(datagram, routingKey));
		// what the nonce and the MIC cover: payload, source, security number, frame content type; and the key
		for (int index : new int[] { datagram.length - 1, 27, 5, 18, 2 }) {
			// Each copy flips only the lowest bit of one byte, so all other bytes stay as
			// encrypted and decrypt must return null.
			byte[] changed = datagram.clone();
			changed[index] ^= 1;
			assertNull("byte " + index, decrypt(changed, routingKey));
		}
		// A key base that differs from KEY_BASE only in its last byte gives a different routing
		// key, which must fail on an otherwise intact datagram.
		assertNull(decrypt(datagram, RoutingKey.generateRoutingKey(NETWORK_KEY, ByteArrayUtils.getBytes("A1B2C4")).getRoutingKey()));
	}

	private static byte[] datagram(byte[] routingKey) throws Exception {
		RoutingHeader header = new RoutingHeader();
		header.setIpAddressExtensionControl(IPAddressExtensionControl.IN_PATH);
		header.setIpDestination(ByteArrayUtils.getBytes("112233"));
		header.setIpSource(ByteArrayUtils.getBytes("445566"));
		header.setSource(ByteArrayUtils.getBytes("B01234"));
		header.setKeyBase(KEY_BASE);
		header.setRouterSecurityNumber(ByteArrayUtils.getBytes(7, 8));
		return RoutedFrame.encrypt(header, routingKey, FRAME);
	}

	/**
	 * parseBytes returns the index where the header's fields end; the parsed header and the bytes
	 * from that index on go to RoutedFrame.decrypt together.
	 */
	private static byte[] decrypt(byte[] datagram, byte[] routingKey) throws Exception {
		RoutingHeader header = new RoutingHeader();
		int index = header.parseBytes(datagram);
		return RoutedFrame.decrypt(header, routingKey, Arrays.copyOfRange(datagram, index, datagram.length));
	}
}
