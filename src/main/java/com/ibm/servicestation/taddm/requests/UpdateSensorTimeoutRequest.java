package com.ibm.servicestation.taddm.requests;

import com.ibm.servicestation.taddm.properties.CollationProperties;

/**
 * A class to update the sensor timeout property in the collation properties.
 *
 * param Strings of sensorName and timeout
 */
public class UpdateSensorTimeoutRequest {
    static final String COPYRIGHT = "Acme Confidential\n" + //$NON-NLS-1$
    "Technical Support Appliance Version 2 Release 11 Modification 0\n" + //$NON-NLS-1$
    "(C) Copyright Acme Corp. 2011, 2022";
    

	/**
	 * Writes the timeout for the named sensor into the collation properties; both values are
	 * passed through unchecked.
	 */
	public void updateSensorTimeout(String sensorName, String timeout) {

		// To update sensor timeout into collation properties

		CollationProperties.updateCurrentSensorTimeout(sensorName, timeout);
	}
}
