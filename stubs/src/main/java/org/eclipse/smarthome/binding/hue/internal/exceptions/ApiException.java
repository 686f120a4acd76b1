package org.eclipse.smarthome.binding.hue.internal.exceptions;

/**
 * Stand-in for the Hue binding's ApiException: the bridge answered with an error.
 */
public class ApiException extends Exception {

	public ApiException(String message) {
		super(message);
	}
}
