package org.eclipse.smarthome.binding.hue.internal.exceptions;

/**
 * Stand-in for the Hue binding's LinkButtonException: the bridge's link button was not pressed (error 101).
 */
public class LinkButtonException extends ApiException {

	public LinkButtonException(String message) {
		super(message);
	}
}
