/*
 * Checked exception for a response whose identifying character is not accepted; it keeps that
 * character next to the message, and getId returns it.
 */
package de.eq3.tools.liblandevice.exceptions;

/**
 * Exception thrown when the response is not valid or cannot be identified.
 */
public class InvalidResponseException extends Exception {

	private static final long serialVersionUID = 2563075627535230734L;

	/**
	 * The %c placeholder receives the id character, so id 'X' gives "invalid response id: X".
	 */
	private static final String DEFAULT_MESSAGE = "invalid response id: %c";
	
	private char id;
	
	public InvalidResponseException(char id) {
		this(id, String.format(DEFAULT_MESSAGE, id));
	}
	

	public char getId() {
		return id;
	}
	
	
	public InvalidResponseException(char id, String message) {
		super(message);
		this.id = id;
	}

	public InvalidResponseException(char id, Throwable cause) {
		this(id, String.format(DEFAULT_MESSAGE, id), cause);
	}
	
	public InvalidResponseException(char id, String message, Throwable cause) {
		super(message, cause);
		this.id = id;
	}
	
}
