/*
 * Wraps the slf4j logger of a class in an IEQ3Logger whose methods each forward to the slf4j
 * method of the same name, so callers depend only on IEQ3Logger.
 */
package de.eq3.cbcs.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the loggers of the server over slf4j.
 */
public final class EQ3LoggerFactory {

	/**
	 * Never instantiated; loggers come only from the static getLogger.
	 */
	private EQ3LoggerFactory() {
	}

	public static IEQ3Logger getLogger(Class<?> clazz) {
		final Logger logger = LoggerFactory.getLogger(clazz);
		// The wrapper keeps the slf4j logger it was built with and passes message and arguments
		// through unchanged, so placeholder and trailing Throwable handling are slf4j's.
		return new IEQ3Logger() {
			public boolean isTraceEnabled() {
				return logger.isTraceEnabled();
			}

			public boolean isDebugEnabled() {
				return logger.isDebugEnabled();
			}

			public boolean isInfoEnabled() {
				return logger.isInfoEnabled();
			}

			public boolean isWarnEnabled() {
				return logger.isWarnEnabled();
			}

			public boolean isErrorEnabled() {
				return logger.isErrorEnabled();
			}

			public void trace(String message, Object... arguments) {
				logger.trace(message, arguments);
			}

			public void debug(String message, Object... arguments) {
				logger.debug(message, arguments);
			}

			public void info(String message, Object... arguments) {
				logger.info(message, arguments);
			}

			public void warn(String message, Object... arguments) {
				logger.warn(message, arguments);
			}

			public void error(String message, Object... arguments) {
				logger.error(message, arguments);
			}
		};
	}
}
