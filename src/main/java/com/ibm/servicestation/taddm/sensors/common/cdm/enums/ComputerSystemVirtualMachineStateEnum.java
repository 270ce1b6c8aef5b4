/*
 * Integer codes for a virtual machine's state, kept as plain int constants rather than a Java
 * enum, so nothing here checks that a value passed around is one of them. The codes run without
 * gaps from 0 for unknown to 18 for resuming.
 */
package com.ibm.servicestation.taddm.sensors.common.cdm.enums;

/**
 * The state of the virtual machine.
 */
public class ComputerSystemVirtualMachineStateEnum {
     static final String COPYRIGHT =
       "IBM Confidential\n" +
       "Technical Support Appliance Version 2 Release 11 " +
       "Modification 0\n" +
       "(C) Copyright IBM Corp. 2011, 2022";

    public static final int UNKNOWN = 0;
    public static final int OTHER = 1;
    public static final int RUNNING = 2;
    public static final int OFF = 3;
    public static final int SHUTTING_DOWN = 4;
    public static final int NOT_APPLICABLE = 5;
    public static final int ENABLED_BUT_OFFLINE = 6;
    public static final int IN_TEST = 7;
    public static final int DEFERRED = 8;
    public static final int QUIESCE = 9;
    public static final int STARTING = 10;
    public static final int PAUSED = 11;
    public static final int SAVED = 12;
    public static final int STARTED = 13;
    public static final int SNAPSHOTTING = 14;
    public static final int SAVING = 15;
    public static final int STOPPING = 16;
    public static final int PAUSING = 17;
    public static final int RESUMING = 18;
}
