package com.ibm.servicestation.taddm.sensors.common;

/**
 * <code>Copyright</code> is the IBM Copyright for the Sensor.
 */
public class Copyright {

    //The complete IBM Copyright text for the Service Station.
    public static final String IBM_COPYRIGHT =
            "IBM Confidential\n" +
            "Technical Support Appliance Version 2 Release 11 Modification 0\n"+
            "(C) Copyright IBM Corp. 2011, 2022";
}
