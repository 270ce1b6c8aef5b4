package com.ibm.servicestation.taddm;

/**
 * Class exists to hold Copyright information for this package/bundle.
 */
public class Copyright {
	
	/**
	 * Full legal notice text; the short form below is a separate constant, and neither is read by
	 * code in this file.
	 */
	public static final String IBM_COPYRIGHT =
		"Licensed Materials - Property of IBM\n\n"+
		"(C) Copyright IBM Corp. 2011. All Rights Reserved.\n\n"+
		"US Government Users Restricted Rights - Use, duplication or\n"+
		"disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";
	
	public static final String IBM_COPYRIGHT_SHORT =
		"IBM Confidential\n"+
		"Service Station Version 1 Release 1\n"+
		"(C) Copyright IBM Corp. 2011";
	
}
