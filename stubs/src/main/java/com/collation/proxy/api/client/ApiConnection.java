// Stand-in replacement of the discovery server's client library class com.collation.proxy.api.client.ApiConnection,
// written from its callers.
package com.collation.proxy.api.client;

/** Where the discovery server's API is reached: host, port, trust store and whether SSL is used. */
public class ApiConnection {

	private final String host_;
	private final int port_;
	private final boolean ssl_;

	/**
	 * @param host server host
	 * @param port API port; -1 for the server's default
	 * @param trustStore trust store path for SSL; null for the default
	 * @param ssl whether to use SSL
	 */
	public ApiConnection(String host, int port, String trustStore, boolean ssl) {
		host_ = host;
		port_ = port;
		ssl_ = ssl;
	}

	public String getHost() {
		return host_;
	}

	public int getPort() {
		return port_;
	}

	@Override
	public String toString() {
		return (ssl_ ? "ssl://" : "tcp://") + host_ + ":" + port_;
	}
}
