package de.eq3.cbcs.protocol.hmip;

/**
 * Thrown when a value read from a frame matches no constant of the expected enum.
 */
public class InvalidEnumValueException extends Exception {

	/**
	 * A checked exception, so every parse path must declare or handle it.
	 */
	private static final long serialVersionUID = 1L;

	public InvalidEnumValueException(String message) {
		super(message);
	}
}
