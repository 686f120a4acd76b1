package de.eq3.cbcs.util.core;

/**
 * Thrown when a byte array parameter or a buffer does not have the expected length.
 */
public class InvalidParameterLengthException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked, so every caller of the validating helpers must catch or declare it.
	 */
	public InvalidParameterLengthException(String message) {
		super(message);
	}

	public InvalidParameterLengthException(String message, Throwable cause) {
		super(message, cause);
	}
}
