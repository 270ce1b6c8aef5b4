package com.ibm.servicestation.taddm.sensors.common.piFilter;

/**
 * 
 * The PiFilter interface is used to mark classes whose purpose 
 * is to alter PI based on specific criteria.
 */

public interface PiFilter {
	final static String COPYRIGHT = "Example Confidential\n" + 
			                        "Technical Support Appliance Version 2 Release 11 Modification 0\n" + 
			                        "(C) Copyright Example Ltd. 2011, 2022";
	
	final static String NEW_LINE = "\n";
	/**
	 * Implementations return the altered PI text. Multi-line PI is expected to use NEW_LINE as its
	 * separator.
	 */
	public String filter(String pi);
}
