package com.ibm.servicestation.taddm.requests;

import com.ibm.servicestation.taddm.properties.CollationProperties;

/**
 * Request to update the last modified time setting in the collation
 * properties. param value String param comment String
 */

public class UpdateLastModifiedTimeSettingRequest {
    static final String COPYRIGHT = "Acme Confidential\n" + //$NON-NLS-1$
    "Technical Support Appliance Version 2 Release 11 Modification 0\n" + //$NON-NLS-1$
    "(C) Copyright Acme Corp. 2011, 2022";
    

	/**
	 * Passes both strings unchanged to CollationProperties; nothing here checks them for null,
	 * format or range.
	 */
	public void updateLastTimeModifiedSetting(String value, String comment) {

		CollationProperties.updateLastModifiedTimeCOlletionProperty(value,
				comment);

	}
}
