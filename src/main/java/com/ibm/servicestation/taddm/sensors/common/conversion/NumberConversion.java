/*
 * Parses strings into int, long, double or float, returning a fallback instead of throwing when
 * parsing fails. Each method catches NumberFormatException and logs the bad input, adding the
 * stack trace only when FINER logging is enabled.
 */
package com.ibm.servicestation.taddm.sensors.common.conversion;

import com.collation.platform.logger.LogFactory;
import com.collation.platform.logger.Logger;

import java.lang.invoke.MethodHandles;
import java.util.logging.Level;

public class NumberConversion {
	static final String COPYRIGHT   = "IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright IBM Corp. 2011, 2022";
	private static final Class<?> MYCLASS      = MethodHandles.lookup().lookupClass();
	private static final String MYCLASS_NAME   = MYCLASS.getSimpleName();
	private static Logger LOG = LogFactory.getLogger(MYCLASS);
	
	public static int convertToInteger(String string) {
		return convertToInteger(string, 0);
	}
	
	/**
	 * Returns defaultValue when the text is not a valid int, including null and values outside the
	 * int range. For example, "12a" with default -1 gives -1, and so does "2147483648".
	 */
	public static int convertToInteger(String string, int defaultValue) {
		int num = defaultValue;
		try {
			num = Integer.parseInt(string);
		} catch (NumberFormatException e) {
			String msg = MYCLASS_NAME + ".convertToInteger() - unable to convert to number: " + string;
			if (LOG.isLoggable(Level.FINER)) {
    			LOG.error(msg, e);
    		} else {
    			LOG.error(msg);
    		}	
		}
		return num;
	}
	
	/**
	 * Falls back to 0, so a parsed "0" and an unparseable string return the same value.
	 * Long.parseLong reports null as NumberFormatException, so null also gives 0.
	 */
	public static long convertToLong(String string) {
		long result = 0L;
		try {
			result = Long.parseLong(string);
		} catch (NumberFormatException e) {
			String msg = MYCLASS_NAME + ".convertToLong() - unable to convert to number: " + string;
			if (LOG.isLoggable(Level.FINER)) {
				LOG.trace(msg, e);
    		} else {
    			LOG.error(msg);
    		}
		}
		return result;
	}
	
	/**
	 * Returns 0 for unparseable text. A null argument makes Double.parseDouble throw
	 * NullPointerException, which this catch does not handle, so it reaches the caller;
	 * convertToFloat behaves the same way.
	 */
	public static double convertToDouble(String string) {
		double result = 0;
		try {
			result = Double.parseDouble(string);
		} catch (NumberFormatException e) {
			String msg = MYCLASS_NAME + ".convertToDouble() - unable to convert to number: " + string;
			if (LOG.isLoggable(Level.FINER)) {
				LOG.trace(msg, e);
    		} else {
    			LOG.error(msg);
    		}
		}
		return result;
	}
	
	public static float convertToFloat(String string) {
		float result = 0;
		try {
			result = Float.parseFloat(string);
		} catch (NumberFormatException e) {
			String msg = MYCLASS_NAME + ".convertToFloat() - unable to convert to number: " + string;
			if (LOG.isLoggable(Level.FINER)) {
				LOG.trace(msg, e);
    		} else {
    			LOG.error(msg);
    		}
		}
		return result;
	}
}
