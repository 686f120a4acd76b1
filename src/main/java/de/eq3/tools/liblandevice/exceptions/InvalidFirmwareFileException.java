/*
 * Checked exception signalling an unusable firmware file; the no-argument and cause-only
 * constructors fill in the fixed message "invalid firmware file", and the others take the caller's
 * message.
 */
package de.eq3.tools.liblandevice.exceptions;

public class InvalidFirmwareFileException extends Exception {

	private static final long serialVersionUID = -7503609053561666159L;
	
	private static final String DEFAULT_MESSAGE = "invalid firmware file";
	
	public InvalidFirmwareFileException() {
		this(DEFAULT_MESSAGE);
	}

	public InvalidFirmwareFileException(String message) {
		super(message);
	}

	public InvalidFirmwareFileException(Throwable cause) {
		this(DEFAULT_MESSAGE, cause);
	}
	
	public InvalidFirmwareFileException(String message, Throwable cause) {
		super(message, cause);
	}
}
