// Part of the stand-in replacement of the discovery server's client library (package com.ibm.cdb.platform.remoting):
// the security manager service of the discovery server stand-in running in this JVM.
package com.ibm.cdb.platform.remoting;

import com.collation.authorizationmgr.auth.UserPrincipal;
import com.collation.proxy.api.client.ApiLoginException;
import com.collation.securitymgr.service.SecurityManagerServiceInterface;
import com.collation.securitymgr.service.SessionContext;

import java.util.UUID;

import stubs.server.DiscoveryServer;

/** Logs users in to the server with its user and password. */
final class SecurityManagerService implements SecurityManagerServiceInterface {

	private final DiscoveryServer server_;

	SecurityManagerService(DiscoveryServer server) {
		server_ = server;
	}

	@Override
	public SessionContext login(String user, String password) throws ApiLoginException {
		if (!server_.isRunning()) {
			throw new ApiLoginException("Login failed: discovery server not available",
					new UnavailableServiceException("Discovery server stopped"));
		}
		if (!server_.authenticate(user, password)) {
			throw new ApiLoginException("Login failed: wrong user or password for " + user, null);
		}
		RemoteSession.loggedIn(user);
		return new SessionContext(new UserPrincipal(user), UUID.randomUUID().toString());
	}
}
