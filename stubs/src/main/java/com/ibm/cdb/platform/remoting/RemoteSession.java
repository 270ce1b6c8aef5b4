// Part of the stand-in replacement of the discovery server's client library (package com.ibm.cdb.platform.remoting):
// the client's login to the discovery server stand-in running in this JVM.
package com.ibm.cdb.platform.remoting;

import com.collation.proxy.api.client.ApiException;

import stubs.server.DiscoveryServer;

/** The server the client reaches and the client's current login to it. */
final class RemoteSession {

	/** The user of the client's last successful login; null before any. */
	private static volatile String user_;

	private RemoteSession() {
	}

	/** The server running in this JVM. */
	static DiscoveryServer server() throws UnavailableServiceException {
		DiscoveryServer server = DiscoveryServer.find(null, -1);
		if (server == null) {
			throw new UnavailableServiceException("No discovery server running");
		}
		return server;
	}

	static void loggedIn(String user) {
		user_ = user;
	}

	/** Checks that the client is logged in and the server serves. */
	static void check(DiscoveryServer server) throws ApiException {
		if (user_ == null) {
			throw new ApiException("Not logged in to the discovery server");
		}
		if (!server.isRunning()) {
			throw new ApiException("Discovery server not available", new UnavailableServiceException("Discovery server stopped"));
		}
	}
}
