package de.eq3.cbcs.lib.lanrouting.util;

import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.CbcMacAes;

/**
 * Contains the final and intermediate routing/network keys used by the LAN routing protocol.
 *
 */
public class RoutingKey {

	/**
	 * Stays null until generateRoutingKey or setRoutingKey fills it.
	 */
	private byte[] routingKey = null;
	
	private final byte[] keyBase;

	public RoutingKey(byte[] keyBase) {
		this.keyBase = keyBase;
	}
	
	public byte[] getRoutingKey() {
		return routingKey;
	}

	public void setRoutingKey(byte[] routingKey) {
		this.routingKey = routingKey;
	}
	
	public byte[] getKeyBase() {
		return keyBase;
	}
	
	public static RoutingKey generateRoutingKey(byte[] networkKey, byte[] keyBase) {
		// prepare data for AES encryption to generate the final routing key.
		RoutingKey routingKey = new RoutingKey(keyBase);
		// The key base can be at most 3 bytes long, because index i+13 has to stay within the 16
		// bytes. With 3 bytes, only bytes 0, 4, 8 and 12 stay 0.
		final byte[] tempKey = new byte[16];
		
		// the key base is repeated at offsets 1, 5, 9 and 13, all other bytes stay 0
		for(int i=0;i<routingKey.getKeyBase().length;i++) {
			tempKey[i+1] = routingKey.getKeyBase()[i];
			tempKey[i+5] = routingKey.getKeyBase()[i];
			tempKey[i+9] = routingKey.getKeyBase()[i];
			tempKey[i+13] = routingKey.getKeyBase()[i];
		}
		
		final byte[] tempNetworkKey = new byte[16];
		
		// copy of the network key with its last byte incremented
		for(int i=0; i<tempNetworkKey.length && i < networkKey.length; i++) {
			if(i < 15) {
				tempNetworkKey[i] = networkKey[i];
			} else {
				tempNetworkKey[i] = (byte) (networkKey[i] + 1);
			}
		}
		
		routingKey.setRoutingKey(CbcMacAes.encrypt(tempNetworkKey, tempKey));
		return routingKey;
	}

	@Override
	public String toString() {
		return "RoutingKey [keyBase=" + ByteArrayUtils.getHexString(keyBase) + "]";
	}
	
	
}
