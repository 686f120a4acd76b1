package org.eclipse.smarthome.core.library.types;

import org.eclipse.smarthome.core.types.Command;
import org.eclipse.smarthome.core.types.State;

/**
 * Stand-in for Eclipse SmartHome's DecimalType: a number.
 */
public class DecimalType implements Command, State {

	private final double value;

	public DecimalType(double value) {
		this.value = value;
	}

	public double doubleValue() {
		return value;
	}

	public int intValue() {
		// Rounds to the nearest integer; the real type truncates.
		return (int) Math.round(value);
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
