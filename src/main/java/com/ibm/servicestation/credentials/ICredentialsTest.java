package com.ibm.servicestation.credentials;

/**
 * Service that tests whether credentials give access to a device.
 */
public interface ICredentialsTest {

	/** Tests a credential of the given type and authentication type against the device at ipAddress. */
	boolean verifyCredentials(String user, String password, String sshKeyPath, String ipAddress,
			String credentialType, String authenticationType);

	/** Tests an SNMP v1 community string. */
	boolean testSnmpV1Credentials(String communityString, String ipAddress);

	/** Tests SNMP v3 user credentials. */
	boolean testSnmpV3Credentials(String userName, String password, String privatePassword,
			String authenticationProtocol, String ipAddress);

	/** Tests SSH credentials (password or key) of a dynamically found host. */
	boolean verifyDynamicSshCredentials(String userName, String password, String sshKeyPath, String ipAddress,
			String authenticationType);

	/** Tests Windows credentials of a dynamically found host. */
	boolean verifyDynamicWindowsCredentials(String userName, String password, String ipAddress);

	/** Tests VMware credentials of a dynamically found host. */
	boolean verifyDynamicVmwareCredentials(String userName, String password, String ipAddress);
}
