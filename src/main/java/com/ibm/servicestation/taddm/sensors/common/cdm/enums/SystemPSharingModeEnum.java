/*
 * Integer codes for how a virtual image shares processors, covering capping and idle processors,
 * from 0 for unknown to 7, kept as plain int constants with no range check.
 */
package com.ibm.servicestation.taddm.sensors.common.cdm.enums;

/**
 * The processor sharing mode associated with a virtual image.
 */
public class SystemPSharingModeEnum {
     static final String COPYRIGHT =
       "IBM Confidential\n" +
       "Technical Support Appliance Version 2 Release 11 " +
       "Modification 0\n" +
       "(C) Copyright IBM Corp. 2011, 2022";

    public static final int UNKNOWN = 0;
    public static final int OTHER = 1;
    public static final int UNCAP = 2;
    public static final int CAP = 3;
    public static final int KEEP_IDLE_PROCS = 4;
    public static final int SHARE_IDLE_PROCS = 5;
    public static final int SHARE_IDLE_PROCS_ALWAYS = 6;
    public static final int SHARE_IDLE_PROCS_ACTIVE = 7;
}
