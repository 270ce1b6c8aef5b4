/*
 * Integer codes for the processor mode of a virtual image: 0 unknown, 1 other, 2 shared, 3
 * dedicated.
 */
package com.ibm.servicestation.taddm.sensors.common.cdm.enums;

/**
 * The processor mode associated with a virtual image.
 */
public class SystemPProcessorModeEnum {
     static final String COPYRIGHT =
       "IBM Confidential\n" +
       "Technical Support Appliance Version 2 Release 11 " +
       "Modification 0\n" +
       "(C) Copyright IBM Corp. 2011, 2022";

    public static final int UNKNOWN = 0;
    public static final int OTHER = 1;
    public static final int SHARED = 2;
    public static final int DEDICATED = 3;
}
