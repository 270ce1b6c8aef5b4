// Stand-in replacement of the discovery server's client library class com.collation.proxy.api.client.ApiSession,
// written from its callers. It logs in to the discovery server stand-in running in this JVM.
package com.collation.proxy.api.client;

import com.ibm.cdb.platform.remoting.UnavailableServiceException;

import stubs.server.DiscoveryServer;

/** A user's session with the discovery server's API, from which {@link CMDBApi} objects are made. */
public class ApiSession {

	private final ApiConnection connection_;
	private final String user_;
	private final DiscoveryServer server_;
	private boolean open_ = true;

	/**
	 * @param connection where the server is reached
	 * @param user user name
	 * @param password password
	 * @param loginTimeout how long a login may take, in milliseconds; 0 for no limit
	 * @throws ApiLoginException when the user or password is wrong, or (caused by an
	 *             UnavailableServiceException) when no server is running or serving for the connection
	 */
	public ApiSession(ApiConnection connection, String user, String password, long loginTimeout) throws ApiLoginException {
		connection_ = connection;
		user_ = user;
		server_ = DiscoveryServer.find(connection.getHost(), connection.getPort());
		if (server_ == null || !server_.isRunning()) {
			throw new ApiLoginException("Login to " + connection + " failed: server not available",
					new UnavailableServiceException("No discovery server running for " + connection));
		}
		if (!server_.authenticate(user, password)) {
			throw new ApiLoginException("Login to " + connection + " failed: wrong user or password for " + user, null);
		}
	}

	public String getUser() {
		return user_;
	}

	/** The server the session is logged in to, while it runs and the session is open. */
	synchronized DiscoveryServer getServer() throws ApiException {
		if (!open_) {
			throw new ApiException("Session closed");
		}
		if (!server_.isRunning()) {
			throw new ApiException("Discovery server not available: " + connection_,
					new UnavailableServiceException("Discovery server stopped: " + connection_));
		}
		return server_;
	}

	/** Idle time after which the server may end the session; the stand-in ends no idle session. */
	public void setSessionTimeout(int timeout) {
	}

	public synchronized CMDBApi createCMDBApi() throws ApiException {
		if (!open_) {
			throw new ApiException("Session closed");
		}
		return new CMDBApi(this);
	}

	public synchronized void close() throws ApiException {
		open_ = false;
	}

	@Override
	public String toString() {
		return "ApiSession[" + user_ + "@" + connection_ + ",open=" + open_ + "]";
	}
}
