// Stand-in replacement of the discovery server's client library class com.collation.platform.logger.Logger,
// written from its callers; it hands every message on to java.util.logging.
package com.collation.platform.logger;

import java.util.logging.Level;

/** A named logger of the client library, backed by a java.util.logging logger of the same name. */
public class Logger {

	private final java.util.logging.Logger logger_;

	Logger(String name) {
		logger_ = java.util.logging.Logger.getLogger(name);
	}

	private void log(Level level, String message) {
		logger_.logp(level, logger_.getName(), null, message);
	}

	private void log(Level level, String message, Throwable t) {
		logger_.logp(level, logger_.getName(), null, message, t);
	}

	public boolean isLoggable(Level level) {
		return logger_.isLoggable(level);
	}

	public void trace(String message) {
		log(Level.FINEST, message);
	}

	public void trace(String message, Throwable t) {
		log(Level.FINEST, message, t);
	}

	public void debug(String message) {
		log(Level.FINE, message);
	}

	public void debug(String message, Throwable t) {
		log(Level.FINE, message, t);
	}

	public void info(String message) {
		log(Level.INFO, message);
	}

	public void info(String message, Throwable t) {
		log(Level.INFO, message, t);
	}

	public void warning(String message) {
		log(Level.WARNING, message);
	}

	public void warning(String message, Throwable t) {
		log(Level.WARNING, message, t);
	}

	public void error(String message) {
		log(Level.SEVERE, message);
	}

	public void error(String message, Throwable t) {
		log(Level.SEVERE, message, t);
	}

	public void fatal(String message) {
		log(Level.SEVERE, "FATAL: " + message);
	}
}
