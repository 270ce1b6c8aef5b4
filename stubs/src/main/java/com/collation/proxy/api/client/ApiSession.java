// Stand-in replacement of the discovery server's client library class com.collation.proxy.api.client.ApiSession,
// written from its callers.
package com.collation.proxy.api.client;

/** A user's session with the discovery server's API, from which {@link CMDBApi} objects are made. */
public class ApiSession {

	private final ApiConnection connection_;
	private final String user_;
	private final String password_;
	private final long loginTimeout_;
	private int sessionTimeout_;
	private boolean open_ = true;

	/**
	 * @param connection where the server is reached
	 * @param user user name
	 * @param password password
	 * @param loginTimeout how long a login may take, in milliseconds; 0 for no limit
	 */
	public ApiSession(ApiConnection connection, String user, String password, long loginTimeout) {
		connection_ = connection;
		user_ = user;
		password_ = password;
		loginTimeout_ = loginTimeout;
	}

	public ApiConnection getConnection() {
		return connection_;
	}

	public String getUser() {
		return user_;
	}

	public String getPassword() {
		return password_;
	}

	public long getLoginTimeout() {
		return loginTimeout_;
	}

	public int getSessionTimeout() {
		return sessionTimeout_;
	}

	/** Idle time after which the server may end the session. */
	public void setSessionTimeout(int timeout) {
		sessionTimeout_ = timeout;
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
