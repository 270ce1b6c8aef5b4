package com.ibm.servicestation.taddm.sensors.common;

/**
 * The name under which the credential tests and the storage command processor know the appliance's
 * {@link com.ibm.servicestation.utils.NativeCommand}.
 */
public class NativeCommand extends com.ibm.servicestation.utils.NativeCommand {
}
