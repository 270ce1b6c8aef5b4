// Stand-in replacement of the discovery server's client library class com.ibm.cdb.platform.remoting.SecurityServiceLocator,
// written from its callers.
package com.ibm.cdb.platform.remoting;

import com.collation.securitymgr.service.SecurityManagerServiceInterface;

/** Finds the discovery server's security manager service. */
public final class SecurityServiceLocator {

	private SecurityServiceLocator() {
	}

	public static SecurityManagerServiceInterface getService() throws UnavailableServiceException {
		throw new UnavailableServiceException("discovery server stand-in not available yet");
	}
}
