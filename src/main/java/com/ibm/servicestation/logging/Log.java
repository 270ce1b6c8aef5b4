/*
 * Wraps the java.util.logging Logger named after a class and maps trace, debug, info, warn and
 * error onto the levels FINEST, FINE, INFO, WARNING and SEVERE; isTraceEnabled and isDebugEnabled
 * let callers skip building a message the logger would drop.
 */
package com.ibm.servicestation.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger facade of the appliance; hands on to java.util.logging.
 */
public final class Log {

	private final Logger logger_;

	private Log(Logger logger) {
		logger_ = logger;
	}

	/** Returns the log named after the given class. */
	public static Log getLog(Class<?> clazz) {
		// Each call builds a new wrapper, but Logger.getLogger hands back the logger registered
		// under that name, so Logs made for the same class share its level and handlers.
		return new Log(Logger.getLogger(clazz.getName()));
	}

	public boolean isTraceEnabled() {
		return logger_.isLoggable(Level.FINEST);
	}

	public boolean isDebugEnabled() {
		return logger_.isLoggable(Level.FINE);
	}

	public void trace(String message) {
		logger_.log(Level.FINEST, message);
	}

	/** Logs a message whose {0}, {1}... placeholders take the given arguments. */
	public void trace(String pattern, Object... args) {
		// The array is passed as the record's parameters, so a formatter fills {0} from args[0],
		// {1} from args[1] and so on; with no arguments the pattern is logged as it stands.
		logger_.log(Level.FINEST, pattern, args);
	}

	public void debug(String message) {
		logger_.log(Level.FINE, message);
	}

	public void debug(String message, Throwable t) {
		logger_.log(Level.FINE, message, t);
	}

	public void info(String message) {
		logger_.log(Level.INFO, message);
	}

	public void warn(String message) {
		logger_.log(Level.WARNING, message);
	}

	public void warn(String message, Throwable t) {
		logger_.log(Level.WARNING, message, t);
	}

	public void error(String message) {
		logger_.log(Level.SEVERE, message);
	}

	public void error(String message, Throwable t) {
		logger_.log(Level.SEVERE, message, t);
	}
}
