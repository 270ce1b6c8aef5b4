// Stand-in replacement of the discovery server's client library class com.ibm.cdb.api.ApiFactory,
// written from its callers.
package com.ibm.cdb.api;

import com.collation.proxy.api.client.ApiConnection;
import com.collation.proxy.api.client.ApiException;
import com.collation.proxy.api.client.ApiSession;

/** Entry point of the client library: makes API connections and sessions. */
public final class ApiFactory {

	private static final ApiFactory INSTANCE = new ApiFactory();

	private ApiFactory() {
	}

	public static ApiFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * @param host server host
	 * @param port API port; -1 for the server's default
	 * @param trustStore trust store path for SSL; null for the default
	 * @param ssl whether to use SSL
	 */
	public ApiConnection getApiConnection(String host, int port, String trustStore, boolean ssl) {
		return new ApiConnection(host, port, trustStore, ssl);
	}

	/**
	 * A session of the given user on the connection, logged in to the discovery server stand-in running
	 * in this JVM for the connection's host and port (port -1: the one running).
	 *
	 * @param loginTimeout how long a login may take, in milliseconds; 0 for no limit
	 * @throws ApiException an ApiLoginException when the login fails; its cause is an
	 *             UnavailableServiceException when no server is running
	 */
	public ApiSession getSession(ApiConnection connection, String user, String password, long loginTimeout)
			throws ApiException {
		return new ApiSession(connection, user, password, loginTimeout);
	}
}
