/*
 * Routes JSch's logging callback into the platform logger: the constructor maps each JSch level to
 * a text prefix, isEnabled accepts every level, and log writes the prefixed message, always at
 * debug, whatever JSch's own severity.
 */
package com.ibm.servicestation.taddm.sensors.communications;

import com.collation.platform.logger.LogFactory;
import com.jcraft.jsch.Logger;

import java.lang.invoke.MethodHandles;
import java.util.Hashtable;

public class JschLogger implements Logger {

	static final String COPYRIGHT = "Example Corp Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	public JschLogger() {
		name.put(new Integer(DEBUG), "DEBUG: ");
		name.put(new Integer(INFO), "INFO: ");
		name.put(new Integer(WARN), "WARN: ");
		name.put(new Integer(ERROR), "ERROR: ");
		name.put(new Integer(FATAL), "FATAL: ");
	}

	private static final Class<?> MYCLASS = MethodHandles.lookup().lookupClass();
	private static final String MYCLASS_NAME = MYCLASS.getSimpleName();
	private static com.collation.platform.logger.Logger LOG = LogFactory.getLogger(MYCLASS);

	/**
	 * Filled only by the constructor; a level outside the five mapped keys gets no prefix, so
	 * concatenation prints "null".
	 */
	Hashtable<Integer, String> name = new Hashtable<Integer, String>();

	public boolean isEnabled(int level) {
		return true;
	}

	public void log(int level, String message) {
		LOG.debug(MYCLASS_NAME + ".log() - " + name.get(new Integer(level)) + message);
	}
}
