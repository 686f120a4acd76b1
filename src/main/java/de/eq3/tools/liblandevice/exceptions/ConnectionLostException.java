package de.eq3.tools.liblandevice.exceptions;

/**
 * Exception that is thrown while updating a device when the connection is lost. 
 */
public class ConnectionLostException extends Exception {

	private static final long serialVersionUID = -4816189452759778429L;
	
	private static final String DEFAULT_MESSAGE = "update error: connection lost";
	
	/**
	 * Constructors without a message argument use DEFAULT_MESSAGE, so the cause-only form still
	 * carries a readable message.
	 */
	public ConnectionLostException() {
		this(DEFAULT_MESSAGE);
	}

	public ConnectionLostException(String message) {
		super(message);
	}

	public ConnectionLostException(Throwable cause) {
		this(DEFAULT_MESSAGE, cause);
	}
	
	public ConnectionLostException(String message, Throwable cause) {
		super(message, cause);
	}

}
