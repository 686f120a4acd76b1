package de.eq3.cbcs.lib.lanrouting.protocol;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * <p>
 * Router Frame Content Types
 * </p>
 */
public enum RouterFrameContentType {
	/**
	 * HMIP Application
	 */
	HM_IP_APPLICATION(0x00),
	/**
	 * HMIP Network Management
	 */
	HM_IP_NETWORK_MANAGEMENT(0x01),
	/**
	 * HMIP Compressed ICMP
	 */
	COMPRESSED_ICMP(0x02),
	/**
	 * HMIP Route Management
	 */
	HM_IP_ROUTE_MANAGEMENT(0x03),
	/**
	 * HMIP MAC Control
	 */
	HM_IP_MAC_CONTROL(0x04),
	/**
	 * Empty String
	 */
	EMPTY_STRING(0x05),
	/**
	 * General ICMP
	 */
	GENERAL_ICMP(0x06),
	/**
	 * General UDP Compressed
	 */
	GENERAL_UDP_COMPRESSED(0x07),
	/**
	 * General TCP Compressed
	 */
	GENERAL_TCP_COMPRESSED(0x08),
	/**
	 * General IP
	 */
	GENERAL_IP(0x09),
	/**
	 * HMIP Backbone Control
	 */
	HM_IP_BACKBONE_CONTROL(0x0A),
	/**
	 * Router Configuration
	 */
	ROUTER_CONFIGURATION(0x10);

	private final byte value;

	/**
	 * The value is the content-type byte of the routing header. 0x0B to 0x0F and everything above
	 * 0x10 have no constant.
	 */
	private RouterFrameContentType(int value) {
		this.value = (byte) value;
	}

	public byte getValue() {
		return this.value;
	}
	
	/**
	 * Any value without a constant throws, with the value in hex in the message (11 gives "0xB").
	 * A frame byte of 0x80 or more arrives negative and also throws.
	 */
	public static RouterFrameContentType getByValue(final int value) throws InvalidEnumValueException {
		for (RouterFrameContentType contentType : RouterFrameContentType.values()) {
			if (contentType.getValue() == value) {
				return contentType;
			}
		}
		throw new InvalidEnumValueException("Unknown Frame Content Type 0x" + Integer.toHexString(value).toUpperCase());
	}
}
