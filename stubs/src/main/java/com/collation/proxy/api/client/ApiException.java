// Stand-in replacement of the discovery server's client library class com.collation.proxy.api.client.ApiException,
// written from its callers.
package com.collation.proxy.api.client;

/** A failed call of the discovery server's API. */
public class ApiException extends Exception {

	private static final long serialVersionUID = 1L;

	public ApiException(String message) {
		super(message);
	}

	public ApiException(String message, Throwable cause) {
		super(message, cause);
	}

	public ApiException(Throwable cause) {
		super(cause);
	}
}
