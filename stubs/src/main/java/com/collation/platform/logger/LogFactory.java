// Stand-in replacement of the discovery server's client library class com.collation.platform.logger.LogFactory,
// written from its callers.
package com.collation.platform.logger;

/** Hands out the logger named after a class. */
public final class LogFactory {

	private LogFactory() {
	}

	public static Logger getLogger(Class<?> clazz) {
		return new Logger(clazz.getName());
	}
}
