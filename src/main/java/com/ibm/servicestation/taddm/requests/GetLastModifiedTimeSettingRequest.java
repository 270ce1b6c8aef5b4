/*
 * Returns the stored last-modified-time setting straight from CollationProperties; unlike the
 * other requests, it has no connection and no doRun step.
 */
package com.ibm.servicestation.taddm.requests;

import com.ibm.servicestation.taddm.properties.CollationProperties;

public class GetLastModifiedTimeSettingRequest {
   static final String COPYRIGHT = "Example Corp Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

public String getLastModifiedTime() {
    return CollationProperties.getLastTimeModifiedSetting();
}
}
