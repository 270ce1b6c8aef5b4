package com.ibm.servicestation.taddm.credentials;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Hostname verifier for HTTPS connections.
 *
 * This class implements the HostnameVerifier interface and always returns true.
 *
 */

public class GenericHostNameVerifier implements HostnameVerifier {
	static final String COPYRIGHT = "IBM Confidential\n" +
			"Technical Support Appliance" + " Version 2 Release 11 Modification 0\n" +
			"(C) Copyright IBM Corp. 2011, 2022";

	/**
	 * The hostname and session are ignored, so the result never depends on the certificate's
	 * names.
	 */
	@Override
	public boolean verify(String hostname, SSLSession session) {
		return true;
	}
}
