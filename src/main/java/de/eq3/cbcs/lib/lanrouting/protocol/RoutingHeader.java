/*
 * Reads and writes the routing header of a LAN-router frame. parseBytes reads four fixed bytes
 * and, when router security is enabled, a 23-byte security block (source 3, key base state 1, key
 * base 3, security number 8, integrity code 8). parseIPAddressControlBytes must run after it on
 * the bytes that follow, since the address lengths it reads depend on the extension control that
 * parseBytes sets. For output, getUnencryptedHeaderData writes the same fixed part and security
 * block, and getEncryptedHeaderData appends the IP addresses.
 */
package de.eq3.cbcs.lib.lanrouting.protocol;

import de.eq3.cbcs.protocol.hmip.ICoreHeader;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.mac.IPAddressExtensionControl;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/**
 * <p>
 * Routing Header
 * </p>
 */
public class RoutingHeader implements ICoreHeader {
	/**
	 * Bits 4 and 5 of the second header byte hold the security control; its low nibble, masked
	 * below, holds the IP address extension control.
	 */
	private static final byte ROUTER_SECURITY_CONTROL = 0x30;
	private static final byte IP_ADDRESS_EXTENSION_CONTROL = 0x0F;
	/**
	 * An int, because 0xF0 does not fit in a signed byte; it masks the version nibble in the
	 * fourth header byte.
	 */
	private static final int HM_IP_VERSION = 0xF0;	
	/**
	 * Bits 1 to 3 hold the hop limit and bit 0 holds the QoS flag; for example 0x8E decodes to
	 * version 8, hop limit 7 and QoS false, which are the defaults.
	 */
	private static final byte LOCAL_HOP_LIMIT = 0x0E;
	private static final byte MAC_QOS = 0x01;		
	
	/**
	 * Routing Version
	 */
	private int routingVersion = 0x01;

	/**
	 * Router Security Control
	 */
	private RouterSecurityControl routerSecurityControl = RouterSecurityControl.ROUTER_SECURITY_ENABLED;

	/**
	 * Frame Content Type
	 */
	private RouterFrameContentType frameContentType = RouterFrameContentType.HM_IP_APPLICATION;

	/**
	 * IP Address Extension Control
	 */
	private IPAddressExtensionControl ipAddressExtensionControl = IPAddressExtensionControl.SINGLE_HOP;

	/**
	 * HomeMatic IP Version
	 */
	private byte homeMaticIPVersion = 0x08;
	/**
	 * Local Hop Limit
	 */
	private byte localHopLimit = 0x07;

	/**
	 * MAC QoS
	 */
	private boolean macQoSLow = false;

	/**
	 * MacSource
	 */
	private byte[] source;

	/**
	 * Keybase State
	 */
	private byte keyBaseState;

	/**
	 * Keybase (3 Byte)
	 */
	private byte[] keyBase;

	/**
	 * Router Security Number (8 Byte)
	 */
	private byte[] routerSecurityNumber;

	/**
	 * MAC Integrity Code (8 Byte)
	 */
	private byte[] macIntegrityCode;
	
	/**
	 * MacDestination
	 */
	private byte[] destination = new byte[0];

	/**
	 * IP Address Source
	 */
	private byte[] ipSource;

	/**
	 * IP Address Destination
	 */
	private byte[] ipDestination;

	public int getRoutingVersion() {
		return routingVersion;
	}

	public void setRoutingVersion(int routingVersion) {
		this.routingVersion = routingVersion;
	}

	public RouterSecurityControl getRouterSecurityControl() {
		return routerSecurityControl;
	}

	public void setRouterSecurityControl(RouterSecurityControl routerSecurityControl) {
		this.routerSecurityControl = routerSecurityControl;
	}

	public RouterFrameContentType getFrameContentType() {
		return frameContentType;
	}

	public void setFrameContentType(RouterFrameContentType frameContentType) {
		this.frameContentType = frameContentType;
	}

	public IPAddressExtensionControl getIpAddressExtensionControl() {
		return ipAddressExtensionControl;
	}

	public void setIpAddressExtensionControl(IPAddressExtensionControl ipAddressExtensionControl) {
		this.ipAddressExtensionControl = ipAddressExtensionControl;
	}

	public byte getHomeMaticIPVersion() {
		return homeMaticIPVersion;
	}

	public void setHomeMaticIPVersion(byte homeMaticIPVersion) {
		this.homeMaticIPVersion = homeMaticIPVersion;
	}

	public byte getLocalHopLimit() {
		return localHopLimit;
	}

	public void setLocalHopLimit(byte localHopLimit) {
		this.localHopLimit = localHopLimit;
	}
	
	public boolean isMacQoSLow() {
		return macQoSLow;
	}

	public void setMacQoSLow(boolean macQoSLow) {
		this.macQoSLow = macQoSLow;
	}
	@Override
	public byte[] getSource() {
		return source;
	}

	@Override
	public void setSource(byte[] source) {
		this.source = source;
	}

	public byte getKeyBaseState() {
		return keyBaseState;
	}

	public void setKeyBaseState(byte keyBaseState) {
		this.keyBaseState = keyBaseState;
	}

	public byte[] getKeyBase() {
		return keyBase;
	}

	public void setKeyBase(byte[] keyBase) {
		this.keyBase = keyBase;
	}

	public byte[] getRouterSecurityNumber() {
		return routerSecurityNumber;
	}

	public void setRouterSecurityNumber(byte[] routerSecurityNumber) {
		this.routerSecurityNumber = routerSecurityNumber;
	}

	public byte[] getMacIntegrityCode() {
		return macIntegrityCode;
	}

	public void setMacIntegrityCode(byte[] macIntegrityCode) {
		this.macIntegrityCode = macIntegrityCode;
	}

	@Override
	public byte[] getDestination() {
		return destination;
	}

	/**
	 * The MAC destination is neither parsed nor written by the byte methods of this class; only
	 * toString and the accessors use it.
	 */
	@Override
	public void setDestination(byte[] destination) {
		this.destination = destination;
	}

	public byte[] getIpSource() {
		return ipSource;
	}

	public void setIpSource(byte[] ipSource) {
		this.ipSource = ipSource;
	}

	public byte[] getIpDestination() {
		return ipDestination;
	}

	public void setIpDestination(byte[] ipDestination) {
		this.ipDestination = ipDestination;
	}

	@Override
	public int parseBytes(byte[] data) throws InvalidEnumValueException, InvalidParameterLengthException {

		int index = 0;

		// Stored from a signed byte, so a version above 0x7F reads as negative; the byte cast on
		// write restores the same bits.
		routingVersion = data[index];

		index++;
		
		// Masking and shifting gives only 0 to 3, and each has a constant, so this lookup always
		// succeeds; for example 0x10 yields ROUTER_SECURITY_ENABLED.
		routerSecurityControl = RouterSecurityControl
				.getByValue((data[index] & ROUTER_SECURITY_CONTROL) >> 4);

		ipAddressExtensionControl = IPAddressExtensionControl.getByValue((data[index] & IP_ADDRESS_EXTENSION_CONTROL));
		index++;

		// A content type byte with no matching constant throws InvalidEnumValueException and ends
		// the parse.
		frameContentType = RouterFrameContentType.getByValue(data[index]);

		index++;

		homeMaticIPVersion = (byte) ((data[index] & HM_IP_VERSION) >> 4);
		localHopLimit = (byte) ((data[index] & LOCAL_HOP_LIMIT) >> 1);
		macQoSLow = (data[index] & MAC_QOS) != 0;

		index++;

		// Only ROUTER_SECURITY_ENABLED carries the security block; with other values key base,
		// security number and integrity code keep whatever they held before.
		if (routerSecurityControl == RouterSecurityControl.ROUTER_SECURITY_ENABLED) {

			// Parse Source Address
			source = ByteArrayUtils.readBytes(data, index, 3);
			index += 3;

			keyBaseState = data[index];
			index++;

			keyBase = ByteArrayUtils.readBytes(data, index, 3);
			index += 3;

			// Parse Router Security Number
			routerSecurityNumber = ByteArrayUtils.readBytes(data, index, 8);
			index += 8;

			// Parse MAC Integrity Code
			macIntegrityCode = ByteArrayUtils.readBytes(data, index, 8);
			index += 8;
			
			

		} else {
			source = new byte[0];
		}

		return index;
	}

	/**
	 * Offsets restart at 0, so data must begin at the IP address block; the return value is the
	 * number of bytes consumed, for example 19 for IN_PATH_FROM_IP6 (a 3-byte destination, then a
	 * 16-byte source).
	 */
	public int parseIPAddressControlBytes(byte[] data) throws InvalidEnumValueException, InvalidParameterLengthException {
		int index = 0;
		// Destination is always read before source, matching the order in which
		// getEncryptedHeaderData writes them; an address not read in a case keeps its earlier
		// value.
		switch (ipAddressExtensionControl) {
		case SINGLE_HOP:
			break;
		case FIRST_ROUTED:
			ipDestination = ByteArrayUtils.readBytes(data, index, 3);
			index += 3;
			break;
		case IN_PATH:
			ipDestination = ByteArrayUtils.readBytes(data, index, 3);
			index += 3;

			ipSource = ByteArrayUtils.readBytes(data, index, 3);
			index += 3;
			break;
		case LAST_ROUTED:
			ipSource = ByteArrayUtils.readBytes(data, index, 3);
			index += 3;
			break;
		case FIRST_ROUTED_IP6:
			ipDestination = ByteArrayUtils.readBytes(data, index, 16);
			index += 16;
			break;
		case IN_PATH_TO_IP6:
			ipDestination = ByteArrayUtils.readBytes(data, index, 16);
			index += 16;

			ipSource = ByteArrayUtils.readBytes(data, index, 3);
			index += 3;
			break;
		case IN_PATH_FROM_IP6:
			ipDestination = ByteArrayUtils.readBytes(data, index, 3);
			index += 3;

			ipSource = ByteArrayUtils.readBytes(data, index, 16);
			index += 16;
			break;
		case LAST_ROUTED_IP6:
			ipSource = ByteArrayUtils.readBytes(data, index, 16);
			index += 16;
			break;
		case FIRST_ROUTED_IP4:
			ipDestination = ByteArrayUtils.readBytes(data, index, 4);
			index += 4;
			break;
		case IN_PATH_TO_IP4:
			ipDestination = ByteArrayUtils.readBytes(data, index, 4);
			index += 4;

			ipSource = ByteArrayUtils.readBytes(data, index, 3);
			index += 3;
			break;
		case IN_PATH_FROM_IP4:
			ipDestination = ByteArrayUtils.readBytes(data, index, 3);
			index += 3;

			ipSource = ByteArrayUtils.readBytes(data, index, 4);
			index += 4;
			break;
		case LAST_ROUTED_IP4:
			ipSource = ByteArrayUtils.readBytes(data, index, 4);
			index += 4;
			break;

		}

		return index;
	}

	@Override
	public ByteBuffer getRawHeaderData() throws InvalidParameterLengthException {
		// The IP block is appended to the same buffer after the fixed part; no encryption takes
		// place in these methods.
		return getEncryptedHeaderData(getUnencryptedHeaderData());
	}
	
	public ByteBuffer getUnencryptedHeaderData() throws InvalidParameterLengthException {
		// The buffer is returned without flip, positioned after the last byte written, so the
		// caller must flip it or read up to its position.
		ByteBuffer bb = ByteBuffer.allocate(1000);
		bb.put((byte) routingVersion);

		byte tempvalue = 0;
		// The security value goes into bits 4 and 5 and the extension value into the low bits;
		// ROUTER_SECURITY_ENABLED with extension value 0 gives 0x10.
		tempvalue |= routerSecurityControl.getValue() << 4;
		tempvalue |= ipAddressExtensionControl.getValue();

		bb.put(tempvalue);

		bb.put(frameContentType.getValue());

		tempvalue = 0;
		// Values are not masked, so the version must stay within 0 to 15 and the hop limit within
		// 0 to 7; a hop limit of 8 would shift into the version bits as 0x10.
		tempvalue |= (homeMaticIPVersion << 4);
		tempvalue |= (localHopLimit << 1);
		if (macQoSLow) {
			tempvalue |= MAC_QOS;
		}

		bb.put(tempvalue);

		// All four security arrays must then be set; their lengths are not checked here, so an
		// array of the wrong length shifts every later field.
		if (routerSecurityControl == RouterSecurityControl.ROUTER_SECURITY_ENABLED) {
			bb.put(source);
			bb.put(keyBaseState);
			bb.put(keyBase);
			bb.put(routerSecurityNumber);
			bb.put(macIntegrityCode);
		}
		
		return bb;
	}

	/**
	 * Appends to the given buffer and checks each address against the length that
	 * parseIPAddressControlBytes reads; SINGLE_HOP appends nothing.
	 */
	public ByteBuffer getEncryptedHeaderData(ByteBuffer bb) throws InvalidParameterLengthException{

		
		switch (ipAddressExtensionControl) {
		case SINGLE_HOP:
			break;
		case FIRST_ROUTED:
			ByteArrayUtils.validateParameterLength(ipDestination, 3, "ipDestination");
			bb.put(ipDestination);
			break;
		case IN_PATH:
			ByteArrayUtils.validateParameterLength(ipDestination, 3, "ipDestination");			
			bb.put(ipDestination);
			
			ByteArrayUtils.validateParameterLength(ipSource, 3, "ipSource");
			bb.put(ipSource);
			break;
		case LAST_ROUTED:
			ByteArrayUtils.validateParameterLength(ipSource, 3, "ipSource");
			bb.put(ipSource);
			break;
		case FIRST_ROUTED_IP6:
			ByteArrayUtils.validateParameterLength(ipDestination, 16, "ipDestination");
			bb.put(ipDestination);
			break;
		case IN_PATH_TO_IP6:
			ByteArrayUtils.validateParameterLength(ipDestination, 16, "ipDestination");
			bb.put(ipDestination);
			
			ByteArrayUtils.validateParameterLength(ipSource, 3, "ipSource");
			bb.put(ipSource);
			break;
		case IN_PATH_FROM_IP6:
			ByteArrayUtils.validateParameterLength(ipDestination, 3, "ipDestination");
			bb.put(ipDestination);
			
			ByteArrayUtils.validateParameterLength(ipSource, 16, "ipSource");
			bb.put(ipSource);
			break;
		case LAST_ROUTED_IP6:
			ByteArrayUtils.validateParameterLength(ipSource, 16, "ipSource");
			bb.put(ipSource);
			break;
		case FIRST_ROUTED_IP4:
			ByteArrayUtils.validateParameterLength(ipDestination, 4, "ipDestination");
			bb.put(ipDestination);
			break;
		case IN_PATH_TO_IP4:
			ByteArrayUtils.validateParameterLength(ipDestination, 4, "ipDestination");
			bb.put(ipDestination);
			
			ByteArrayUtils.validateParameterLength(ipSource, 3, "ipSource");
			bb.put(ipSource);
			break;
		case IN_PATH_FROM_IP4:
			ByteArrayUtils.validateParameterLength(ipDestination, 3, "ipDestination");
			bb.put(ipDestination);
			
			ByteArrayUtils.validateParameterLength(ipSource, 4, "ipSource");
			bb.put(ipSource);
			break;
		case LAST_ROUTED_IP4:
			ByteArrayUtils.validateParameterLength(ipSource, 4, "ipSource");
			bb.put(ipSource);
			break;

		}
		return bb;
	}
	
	
	

	@Override
	public String toString() {
		// A null or empty destination, IP address or key base prints as an empty string, while the
		// source is always passed to getHexString.
		return String.format(
				"RoutingHeader [frameContentType= %s, macSource=%s, macDestination=%s, ipSource=%s, ipDestination=%s, keyBase=%s]",
				frameContentType,
				ByteArrayUtils.getHexString(getSource()),
				getDestination() != null && getDestination().length > 0 ? ByteArrayUtils.getHexString(getDestination()) : "",
				getIpSource() != null && getIpSource().length > 0 ? ByteArrayUtils.getHexString(getIpSource()) : "",
				getIpDestination() != null && getIpDestination().length > 0 ? ByteArrayUtils.getHexString(getIpDestination()) : "",
						keyBase != null && keyBase.length > 0 ? ByteArrayUtils.getHexString(keyBase) : "");
	}
}
