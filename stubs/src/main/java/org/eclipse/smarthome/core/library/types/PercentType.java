package org.eclipse.smarthome.core.library.types;

/**
 * Stand-in for Eclipse SmartHome's PercentType: a number from 0 to 100.
 */
public class PercentType extends DecimalType {

	public PercentType(int value) {
		// No range check; the real one throws.
		super(value);
	}
}
