// Stand-in replacement of the discovery server's client library class com.collation.proxy.api.client.ApiLoginException,
// written from its callers.
package com.collation.proxy.api.client;

/** A failed login to the discovery server; the cause tells why (e.g. the server is not available). */
public class ApiLoginException extends ApiException {

	private static final long serialVersionUID = 1L;

	public ApiLoginException(String message, Throwable cause) {
		super(message, cause);
	}
}
