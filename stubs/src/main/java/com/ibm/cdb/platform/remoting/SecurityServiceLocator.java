// Stand-in replacement of the discovery server's client library class com.ibm.cdb.platform.remoting.SecurityServiceLocator,
// written from its callers. Its service logs in to the discovery server stand-in running in this JVM.
package com.ibm.cdb.platform.remoting;

import com.collation.securitymgr.service.SecurityManagerServiceInterface;

/** Finds the discovery server's security manager service. */
public final class SecurityServiceLocator {

	private SecurityServiceLocator() {
	}

	/** The security manager of the server running in this JVM. */
	public static SecurityManagerServiceInterface getService() throws UnavailableServiceException {
		return new SecurityManagerService(RemoteSession.server());
	}
}
