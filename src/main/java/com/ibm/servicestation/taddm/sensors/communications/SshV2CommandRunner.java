package com.ibm.servicestation.taddm.sensors.communications;

/**
 * The SSH runner for protocol version 2, the only one the sshj library speaks.
 */
public class SshV2CommandRunner extends SshCommandRunner {
}
