package de.eq3.cbcs.util;

/**
 * The logger of the server: slf4j-style calls with {} placeholders; a Throwable as the last argument is logged
 * with its stack trace.
 */
public interface IEQ3Logger {

	/**
	 * Check the level first only when building an argument is costly; {} formatting already
	 * happens only when the level is enabled.
	 */
	boolean isTraceEnabled();

	boolean isDebugEnabled();

	boolean isInfoEnabled();

	boolean isWarnEnabled();

	boolean isErrorEnabled();

	void trace(String message, Object... arguments);

	void debug(String message, Object... arguments);

	void info(String message, Object... arguments);

	void warn(String message, Object... arguments);

	void error(String message, Object... arguments);
}
