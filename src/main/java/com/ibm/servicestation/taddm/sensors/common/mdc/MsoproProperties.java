/*
 * Keeps fixed project, contact, machine-location and customer values as private static constants,
 * and gives each one back through its own static getter, so callers read them without creating an
 * instance.
 */
package com.ibm.servicestation.taddm.sensors.common.mdc;

public class MsoproProperties {
	static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme 2011, 2022";

    /**
     * These values are compile-time constants and nothing here reads a file or the environment, so
     * changing one means editing this class and rebuilding.
     */
    private static final String projectName_ = "Technical_Support_Appliance";
    private static final String contactName_ = "Acme";
    private static final String contactPhone_ = "999-999-9999";
    private static final String contactEmail_ = "test@test.example";
    private static final String machineStreetAddress_ = "anytown";
    private static final String machineLocation_ = "Anytown,ST";
    private static final String machineDesignation_ = "p";
    private static final String country_ = "US";
    private static final String customerIdNumber_ = "9999999";
    private static final String prowebId_ = "";

    /**
     * Each getter returns its matching constant unchanged, so every call gives back the same
     * interned String.
     */
    public static String getProjectName() {
        return projectName_;
    }

    public static String getContactName() {
        return contactName_;
    }

    public static String getContactPhone() {
        return contactPhone_;
    }

    public static String getContactEmail() {
        return contactEmail_;
    }

    public static String getMachineStreetAddress() {
        return machineStreetAddress_;
    }

    public static String getMachineLocation() {
        return machineLocation_;
    }

    public static String getMachineDesignation() {
        return machineDesignation_;
    }

    public static String getCountry() {
        return country_;
    }

    public static String getCustomerIdNumber() {
        return customerIdNumber_;
    }

    public static String getProwebId() {
        return prowebId_;
    }


}
