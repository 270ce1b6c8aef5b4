package com.ibm.servicestation.credentials;

/**
 * Service of the appliance that tests credentials against a VMware ESXi host.
 */
public interface IEsxiCredentialTest {

	/**
	 * Returns true if the user and password log in to the host at ipAddress;
	 * tlsProtocol names the TLS protocol to use, or null for the default.
	 */
	boolean verifyEsxiCredentials(String user, String password, String ipAddress, String tlsProtocol);
}
