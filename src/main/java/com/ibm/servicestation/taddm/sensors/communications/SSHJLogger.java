/*
 * Adapts the slf4j Logger interface onto the platform logger LOG, so SSHJ's log calls end up
 * there. Each slf4j level maps to the LOG method of that level, with warn going to LOG.warning,
 * and every isEnabled check answers true, so this class drops nothing by level. Every message is
 * prefixed with the class simple name and ".log() - ", and the Marker overloads put the marker
 * name in parentheses before that. Arguments are not substituted into placeholders; the argument's
 * toString() text is appended after the message, with fixed label text standing in for null.
 */
package com.ibm.servicestation.taddm.sensors.communications;

import com.collation.platform.logger.LogFactory;

import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.Marker;

/**
 * slf4j Logger for SSHJ that forwards all messages to the platform logger.
 *
 */

public class SSHJLogger implements Logger {

	static final String COPYRIGHT = "Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	/**
	 * Resolved through a method-handle lookup so the class refers to itself without a class
	 * literal; it names LOG and supplies the message prefix.
	 */
	private static final Class<?> MYCLASS = MethodHandles.lookup().lookupClass();
	/**
	 * Simple name only, so every line starts with SSHJLogger.log() rather than the full package
	 * path.
	 */
	private static final String MYCLASS_NAME = MYCLASS.getSimpleName();
	/**
	 * Written fully qualified because the import of org.slf4j.Logger already owns the simple name
	 * Logger in this file; this is the sink every method below writes to.
	 */
	private static com.collation.platform.logger.Logger LOG = LogFactory.getLogger(MYCLASS);
	
	/**
	 * Two-argument form: each argument is turned into text on its own, and a null one becomes a
	 * label naming its slot, so a missing value still shows in the log instead of failing on
	 * toString.
	 */
	@Override
	public void debug(Marker marker, String message, Object obj1, Object obj2) {
		
		// The label is set first and replaced only when the object is non-null, which keeps
		// toString off null.
		String s1 = "null object - obj1";
		if (obj1 != null) s1 = obj1.toString();
		String s2 = "null object - obj2";
		if (obj2 != null) s2 = obj2.toString();
		
		// Example: marker named M, message connected, obj1 the string a and obj2 null give
		// (M)SSHJLogger.log() - connected    obj1: a    obj2: null object - obj2; any {} in the
		// message stays as written.
		LOG.debug("(" + marker.getName() + ")" +  MYCLASS_NAME + ".log() - " + message + 
				"    obj1: " + s1 + 
				"    obj2: " + s2);
	}

	@Override
	public void debug(Marker marker, String message, Object... obj) {
		
		String s = "null object - obj";
		if (obj != null) s = obj.toString();
		LOG.debug("(" + marker.getName() + ")" +  MYCLASS_NAME + ".log() - " + message + 
				"    obj: " + s);
	}

	@Override
	public void debug(Marker marker, String message, Object obj) {
		
		String s = "null object - obj";
		if (obj != null) s = obj.toString();
		LOG.debug("(" + marker.getName() + ")" +  MYCLASS_NAME + ".log() - " + message + 
				"    obj: " + s);
	}

	/**
	 * The throwable is handed to LOG as its own argument rather than appended to the text, so LOG
	 * receives the exception object itself.
	 */
	@Override
	public void debug(Marker marker, String message, Throwable t) {

		LOG.debug("(" + marker.getName() + ")" +  MYCLASS_NAME + ".log() - " + message, t);
	}

	/**
	 * Plain message with the marker prefix; nothing is appended after it.
	 */
	@Override
	public void debug(Marker marker, String message) {
		
		LOG.debug("(" + marker.getName() + ")" +  MYCLASS_NAME + ".log() - " + message);
	}

	/**
	 * Same as the marker form above without the parenthesised marker prefix; the rest of the text
	 * is built the same way.
	 */
	@Override
	public void debug(String message, Object obj1, Object obj2) {
		
		String s1 = "null object - obj1";
		if (obj1 != null) s1 = obj1.toString();
		String s2 = "null object - obj2";
		if (obj2 != null) s2 = obj2.toString();
		LOG.debug(MYCLASS_NAME + ".log() - " + message + 
				"    obj1: " + s1 + 
				"    obj2: " + s2);
	}

	@Override
	public void debug(String message, Object... obj) {

		String s = "null object - obj";
		if (obj != null) s = obj.toString();
		LOG.debug(MYCLASS_NAME + ".log() - " + message + 
				"    obj: " + s);
	}

	/**
	 * Single-argument form: the argument's text follows four spaces and obj: after the message, or
	 * the null label when it is absent.
	 */
	@Override
	public void debug(String message, Object obj) {

		String s = "null object - obj";
		if (obj != null) s = obj.toString();
		
		LOG.debug(MYCLASS_NAME + ".log() - " + message + 
				"    obj: " + s);
	}

	@Override
	public void debug(String message, Throwable t) {

		LOG.debug(MYCLASS_NAME + ".log() - " + message, t);
		
	}

	/**
	 * Shortest path: the message with the class prefix and nothing else.
	 */
	@Override
	public void debug(String message) {

		LOG.debug(MYCLASS_NAME + ".log() - " + message);
	}

	/**
	 * The error overloads mirror the debug ones one for one, differing only in calling LOG.error.
	 */
	@Override
	public void error(Marker marker, String message, Object obj1, Object obj2) {
		
		String s1 = "null object - obj1";
		if (obj1 != null) s1 = obj1.toString();
		String s2 = "null object - obj2";
		if (obj2 != null) s2 = obj2.toString();
		
		LOG.error("(" + marker.getName() + ")" +  MYCLASS_NAME + ".log() - " + message + 
				"    obj1: " + s1 + 
				"    obj2: " + s2);
	}

	@Override
	public void error(Marker marker, String message, Object... obj) {
		
		String s = "null object - obj";
		if (obj != null) s = obj.toString();
		
		LOG.error("(" + marker.getName() + ")" +  MYCLASS_NAME + ".log() - " + message + 
				"    obj: " + s);
	}

	@Override
	public void error(Marker marker, String message, Object obj) {

		String s = "null object - obj";
		if (obj != null) s = obj.toString();
		
		LOG.error("(" + marker.getName() + ")" +  MYCLASS_NAME + ".log() - " + message + 
				"    obj: " + s);
	}

	@Override
	public void error(Marker marker, String message, Throwable t) {
		
		LOG.error("(" + marker.getName() + ")" +  MYCLASS_NAME + ".log() - " + message, t);
	}

	@Override
	public void error(Marker marker, String message) {
		
		LOG.error("(" + marker.getName() + ")" +  MYCLASS_NAME + ".log() - " + message);
	}

	/**
	 * Example: message failed with obj1 the string x and obj2 the string y gives SSHJLogger.log()
	 * - failed    obj1: x    obj2: y.
	 */
	@Override
	public void error(String message, Object obj1, Object obj2) {
		
		String s1 = "null object - obj1";
		if (obj1 != null) s1 = obj1.toString();
		String s2 = "null object - obj2";
		if (obj2 != null) s2 = obj2.toString();

		LOG.error(MYCLASS_NAME + ".log() - " + message + 
				"    obj1: " + s1 + 
				"    obj2: " + s2);
	}

	@Override
	public void error(String message, Object... obj) {

		String s = "null object - obj";
		if (obj != null) s = obj.toString();
		
		LOG.error(MYCLASS_NAME + ".log() - " + message + 
				"    obj: " + s);
	}

	@Override
	public void error(String message, Object obj) {
	
		String s = "null object - obj";
		if (obj != null) s = obj.toString();

		// Unlike the other single-argument forms, three spaces rather than four precede obj: here.
		LOG.error(MYCLASS_NAME + ".log() - " + message + 
				"   obj: " + s);
	}

	/**
	 * The throwable again goes to LOG separately, as in the debug set.
	 */
	@Override
	public void error(String message, Throwable t) {

		LOG.error(MYCLASS_NAME + ".log() - " + message, t);
		
	}

	@Override
	public void error(String message) {

		LOG.error(MYCLASS_NAME + ".log() - " + message);
	}

	@Override
	public String getName() {
		
		return null;
	}

	/**
	 * The info overloads mirror the debug set and call LOG.info.
	 */
	@Override
	public void info(Marker marker, String message, Object obj1, Object obj2) {
		
		String s1 = "null object - obj1";
		if (obj1 != null) s1 = obj1.toString();
		String s2 = "null object - obj2";
		if (obj2 != null) s2 = obj2.toString();
		
		// This form puts a single space before obj2, where the other two-argument forms use four.
		LOG.info("(" + marker.getName() + ")" +  MYCLASS_NAME + ".log() - " + message + 
				"    obj1: " + s1 + 
				" obj2: " + s2);
	}

	@Override
	public void info(Marker marker, String message, Object... obj) {
		
		String s = "null object - obj";
		if (obj != null) s = obj.toString();
		
		LOG.info("(" + marker.getName() + ")" +  MYCLASS_NAME + ".log() - " + message + 
				"    obj: " + s);
	}

	@Override
	public void info(Marker marker, String message, Object obj) {
		
		String s = "null object - obj";
		if (obj != null) s = obj.toString();
		
		LOG.info("(" + marker.getName() + ")" +  MYCLASS_NAME + ".log() - " + message + 
				"    obj: " + s);
	}

	@Override
	public void info(Marker marker, String message, Throwable t) {
		
		LOG.info("(" + marker.getName() + ")" +  MYCLASS_NAME + ".log() - " + message, t);
	}

	@Override
	public void info(Marker marker, String message) {
		
		LOG.info("(" + marker.getName() + ")" +  MYCLASS_NAME + ".log() - " + message);
	}

	/**
	 * Same text as the marker form above, minus the parenthesised marker name.
	 */
	@Override
	public void info(String message, Object obj1, Object obj2) {
		
		String s1 = "null object - obj1";
		if (obj1 != null) s1 = obj1.toString();
		String s2 = "null object - obj2";
		if (obj2 != null) s2 = obj2.toString();
		
		LOG.info(MYCLASS_NAME + ".log() - " + message + 
				"    obj1: " + s1 + 
				"    obj2: " + s2);
	}

	@Override
	public void info(String message, Object... obj) {

		String s = "null object - obj";
		if (obj != null) s = obj.toString();
		
		LOG.info(MYCLASS_NAME + ".log() - " + message + 
				"    obj: " + s);
	}

	@Override
	public void info(String message, Object obj) {
		
		String s = "null object - obj";
		if (obj != null) s = obj.toString();
		
		LOG.info(MYCLASS_NAME + ".log() - " + message + 
				"    obj: " + s);
		
	}

	@Override
	public void info(String message, Throwable t) {
		
		LOG.info(MYCLASS_NAME + ".log() - " + message, t);
	}

	@Override
	public void info(String message) {
		
		LOG.info(MYCLASS_NAME + ".log() - " + message);
	}

	/**
	 * Every isEnabled method, for each level with or without a marker, returns a constant true, so
	 * a caller that checks first always goes on to build and pass the message.
	 */
	@Override
	public boolean isDebugEnabled() {

		return true;
	}

	@Override
	public boolean isDebugEnabled(Marker marker) {

		return true;
	}

	@Override
	public boolean isErrorEnabled() {

		return true;
	}

	@Override
	public boolean isErrorEnabled(Marker marker) {

		return true;
	}

	@Override
	public boolean isInfoEnabled() {

		return true;
	}

	@Override
	public boolean isInfoEnabled(Marker marker) {

		return true;
	}

	/**
	 * Trace also reports enabled, so SSHJ's most detailed messages are always handed to LOG.trace.
	 */
	@Override
	public boolean isTraceEnabled() {

		return true;
	}

	@Override
	public boolean isTraceEnabled(Marker marker) {

		return true;
	}

	@Override
	public boolean isWarnEnabled() {

		return true;
	}

	@Override
	public boolean isWarnEnabled(Marker marker) {

		return true;
	}

	/**
	 * The trace overloads follow the same pattern and call LOG.trace.
	 */
	@Override
	public void trace(Marker marker, String message, Object obj1, Object obj2) {

		String s1 = "null object - obj1";
		if (obj1 != null) s1 = obj1.toString();
		String s2 = "null object - obj2";
		if (obj2 != null) s2 = obj2.toString();
		
		LOG.trace("(" + marker.getName() + ")" +  MYCLASS_NAME + ".log() - " + message + 
				"    obj1: " + s1 + 
				"    obj2: " + s2);
	}

	@Override
	public void trace(Marker marker, String message, Object... obj) {

		String s = "null object - obj";
		if (obj != null) s = obj.toString();
		
		LOG.trace("(" + marker.getName() + ")" +  MYCLASS_NAME + ".log() - " + message + 
				"    obj: " + s);
	}

	@Override
	public void trace(Marker marker, String message, Object obj) {

		String s = "null object - obj";
		if (obj != null) s = obj.toString();
		
		LOG.trace("(" + marker.getName() + ")" +  MYCLASS_NAME + ".log() - " + message + 
				"    obj: " + s);
	}

	@Override
	public void trace(Marker marker, String message, Throwable t) {
		
		LOG.trace("(" + marker.getName() + ")" +  MYCLASS_NAME + ".log() - " + message, t);
	}

	@Override
	public void trace(Marker marker, String message) {
		
		LOG.trace("(" + marker.getName() + ")" +  MYCLASS_NAME + ".log() - " + message);
	}

	/**
	 * Null arguments get the same slot labels as at the other levels.
	 */
	@Override
	public void trace(String message, Object obj1, Object obj2) {
		
		String s1 = "null object - obj1";
		if (obj1 != null) s1 = obj1.toString();
		String s2 = "null object - obj2";
		if (obj2 != null) s2 = obj2.toString();

		LOG.trace(MYCLASS_NAME + ".log() - " + message + 
				"    obj1: " + s1 + 
				"    obj2: " + s2);
	}

	@Override
	public void trace(String message, Object... obj) {

		String s = "null object - obj";
		if (obj != null) s = obj.toString();
		
		LOG.trace(MYCLASS_NAME + ".log() - " + message + 
				"    obj: " + s);
	}

	@Override
	public void trace(String message, Object obj) {
	
		String s = "null object - obj";
		if (obj != null) s = obj.toString();

		LOG.trace(MYCLASS_NAME + ".log() - " + message + 
				"    obj: " + s);
	}

	@Override
	public void trace(String message, Throwable t) {
		
		LOG.trace(MYCLASS_NAME + ".log() - " + message, t);
	}

	@Override
	public void trace(String message) {
		
		LOG.trace(MYCLASS_NAME + ".log() - " + message);
	}

	/**
	 * slf4j warn maps onto LOG.warning, the platform logger's method for that level.
	 */
	@Override
	public void warn(Marker marker, String message, Object obj1, Object obj2) {
		
		String s1 = "null object - obj1";
		if (obj1 != null) s1 = obj1.toString();
		String s2 = "null object - obj2";
		if (obj2 != null) s2 = obj2.toString();
		
		LOG.warning("(" + marker.getName() + ")" +  MYCLASS_NAME + ".log() - " + message + 
				"    obj1: " + s1 + 
				"    obj2: " + s2);
	}

	@Override
	public void warn(Marker marker, String message, Object... obj) {

		String s = "null object - obj";
		if (obj != null) s = obj.toString();
		
		LOG.warning("(" + marker.getName() + ")" +  MYCLASS_NAME + ".log() - " + message + 
				"    obj: " + s);
	}

	@Override
	public void warn(Marker marker, String message, Object obj) {

		String s = "null object - obj";
		if (obj != null) s = obj.toString();
		
		LOG.warning("(" + marker.getName() + ")" +  MYCLASS_NAME + ".log() - " + message + 
				"    obj: " + s);
	}

	/**
	 * The throwable is passed separately, as at every other level.
	 */
	@Override
	public void warn(Marker marker, String message, Throwable t) {
		
		LOG.warning("(" + marker.getName() + ")" +  MYCLASS_NAME + ".log() - " + message, t);
	}

	@Override
	public void warn(Marker marker, String message) {
		
		LOG.warning("(" + marker.getName() + ")" +  MYCLASS_NAME + ".log() - " + message);
	}

	/**
	 * Same text as the marker form above, minus the parenthesised marker name.
	 */
	@Override
	public void warn(String message, Object obj1, Object obj2) {
		
		String s1 = "null object - obj1";
		if (obj1 != null) s1 = obj1.toString();
		String s2 = "null object - obj2";
		if (obj2 != null) s2 = obj2.toString();
		
		LOG.warning(MYCLASS_NAME + ".log() - " + message + 
				"    obj1: " + s1 + 
				"    obj2: " + s2);
	}

	@Override
	public void warn(String message, Object... obj) {

		String s = "null object - obj";
		if (obj != null) s = obj.toString();
		
		LOG.warning(MYCLASS_NAME + ".log() - " + message + 
				"    obj: " + s);
	}

	@Override
	public void warn(String message, Object obj) {

		String s = "null object - obj";
		if (obj != null) s = obj.toString();
		LOG.warning(MYCLASS_NAME + ".log() - " + message + 
				"    obj: " + s);
	}

	@Override
	public void warn(String message, Throwable t) {
		
		LOG.warning(MYCLASS_NAME + ".log() - " + message, t);
	}

	@Override
	public void warn(String message) {
		
		LOG.warning(MYCLASS_NAME + ".log() - " + message);
	}

	public void fatal(String message) {
		
		LOG.fatal(MYCLASS_NAME + ".log() - " + message);
	}

}
