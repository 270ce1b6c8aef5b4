/*
 * Supplies SSHJ with slf4j loggers that write to the platform logger, caching one SSHJLogger per
 * requesting class in a concurrent map that reset empties.
 */
package com.ibm.servicestation.taddm.sensors.communications;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.schmizz.sshj.common.LoggerFactory;

import org.slf4j.Logger;

public class SSHJLoggerFactory implements LoggerFactory {

	static final String COPYRIGHT = "Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";
	
	ConcurrentMap<Class<?>, Logger> loggerMapClass = null;
	
	public SSHJLoggerFactory() {

		loggerMapClass = new ConcurrentHashMap<Class<?>, Logger>();
	}
	
	@Override
	public Logger getLogger(Class<?> className) {
		
        Logger sshjLogger = loggerMapClass.get(className);
        if (sshjLogger != null) return sshjLogger;
        
        Logger newLogger = new SSHJLogger();
        // putIfAbsent settles a race: when two threads miss the cache together, both build a
        // logger, but every caller gets whichever was stored first.
        Logger oldLogger = loggerMapClass.putIfAbsent(className, newLogger);
        return oldLogger == null ? newLogger : oldLogger;
	}

	@Override
	public Logger getLogger(String name) {

		return null;
	}
 
	
	void reset() {
		
		loggerMapClass.clear();
	}

}
