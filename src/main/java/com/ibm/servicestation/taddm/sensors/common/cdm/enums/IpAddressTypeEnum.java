/*
 * Integer codes for the kind of an IP address, from 0 for unknown to 8 for anycast, kept as plain
 * int constants with no range check.
 */
package com.ibm.servicestation.taddm.sensors.common.cdm.enums;

/**
 * The type of IP address
 */
public class IpAddressTypeEnum {
     static final String COPYRIGHT =
       "IBM Confidential\n" +
       "Technical Support Appliance Version 2 Release 11 " +
       "Modification 0\n" +
       "(C) Copyright IBM Corp. 2011, 2022";

    public static final int UNKNOWN = 0;
    public static final int OTHER = 1;
    public static final int LOOPBACK = 2;
    public static final int UNSPECIFIED = 3;
    public static final int GLOBAL_UNICAST = 4;
    public static final int LINK_LOCAL = 5;
    public static final int SITE_LOCAL = 6;
    public static final int MULTI_CAST = 7;
    public static final int ANY_CAST = 8;
}
