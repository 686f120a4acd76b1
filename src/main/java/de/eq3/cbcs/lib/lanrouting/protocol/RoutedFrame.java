package de.eq3.cbcs.lib.lanrouting.protocol;

import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.CbcMacAes;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;

/**
 * A frame of the LAN routing protocol, one UDP datagram: the routing header with router security (27 bytes,
 * {@link RoutingHeader#getUnencryptedHeaderData}) | encrypted: the IP address extension
 * ({@link RoutingHeader#parseIPAddressControlBytes}) | the HmIP frame. Encrypted with CbcMacAes (AES-CCM) and the
 * routing key of the header's key base (RoutingKey) under the nonce [0] header byte 1 (security control | address
 * extension control) | [1] frame content type | [2..4] source | [5..12] router security number (the sender's sequence
 * number, big endian); the MAC integrity code is the 4 byte MIC of the plain part followed by 4 zero bytes.
 */
public final class RoutedFrame {

	private RoutedFrame() {
	}

	/** The datagram of a HmIP frame; the header holds source, key base and security number, its MIC is set here. */
	public static byte[] encrypt(RoutingHeader header, byte[] routingKey, byte[] frame) throws Exception {
		// The plain part is the encrypted header part (the IP address extension) followed by the
		// HmIP frame; the MIC covers both.
		byte[] plain = ArrayUtils.addAll(ByteArrayUtils.getUsedData(header.getEncryptedHeaderData(ByteBuffer.allocate(40))), frame);
		byte[] nonce = nonce(header);
		// The MIC has to be set before getUnencryptedHeaderData below, because the unencrypted
		// header carries it; copyOf to 8 pads a 4 byte MIC with 4 zero bytes.
		header.setMacIntegrityCode(Arrays.copyOf(CbcMacAes.calculateMIC(routingKey, plain, nonce), 8));
		return ArrayUtils.addAll(ByteArrayUtils.getUsedData(header.getUnencryptedHeaderData()), CbcMacAes.encryptOrDecrypt(routingKey, plain, nonce));
	}

	/** The HmIP frame of a datagram whose header is parsed (encrypted: the bytes after it), null if its MIC is wrong. */
	public static byte[] decrypt(RoutingHeader header, byte[] routingKey, byte[] encrypted) throws Exception {
		byte[] nonce = nonce(header);
		byte[] plain = CbcMacAes.encryptOrDecrypt(routingKey, encrypted, nonce);
		// The MIC is checked over the decrypted plain part, as it was calculated on sending; the
		// same call both encrypts and decrypts.
		if (!Arrays.equals(Arrays.copyOf(CbcMacAes.calculateMIC(routingKey, plain, nonce), 8), header.getMacIntegrityCode())) {
			return null;
		}
		// The IP address extension is skipped; parseIPAddressControlBytes gives the offset at
		// which the HmIP frame starts.
		return Arrays.copyOfRange(plain, header.parseIPAddressControlBytes(plain), plain.length);
	}

	private static byte[] nonce(RoutingHeader header) {
		// 13 bytes: 1 + 1 + 3 source + 8 security number. Security control sits in the high
		// nibble, so control 1 with extension control 2 gives 0x12.
		return ByteBuffer.allocate(13).put((byte) (header.getRouterSecurityControl().getValue() << 4 | header.getIpAddressExtensionControl().getValue()))
				.put(header.getFrameContentType().getValue()).put(header.getSource()).put(header.getRouterSecurityNumber()).array();
	}
}
