/*
 * Maps the two-bit router security field to constants, and getByValue turns a raw value back into
 * its constant.
 */
package de.eq3.cbcs.lib.lanrouting.protocol;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * Router Security Control
 */
public enum RouterSecurityControl {
	
	/**
	 * MAC Security Disabled, "00"
	 */
	MAC_SECURITY_DISABLED(0),
	
	/**
	 * Router Security Enabled, "01"
	 */
	ROUTER_SECURITY_ENABLED(1),
	
	/**
	 * Reserved enabled, "10"
	 */
	RESERVED_ENABLED_2(2),
	
	/**
	 * Reserved enabled
	 */
	RESERVED_ENABLED_3(3);
	
	private final byte value;

	private RouterSecurityControl(int value) {
		this.value = (byte) value;
	}

	public byte getValue() {
		return this.value;
		
	}
	
	/**
	 * Searches the constants in order; any value without a constant, such as 4 or -1, matches none
	 * and throws.
	 */
	public static RouterSecurityControl getByValue(final int value) throws InvalidEnumValueException {
		for (RouterSecurityControl control : RouterSecurityControl.values()) {
			if (control.getValue() == value) {
				return control;
			}
		}
		throw new InvalidEnumValueException("Unknown Router Security Control");
	}
}
