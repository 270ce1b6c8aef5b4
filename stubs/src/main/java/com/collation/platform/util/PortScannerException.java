// Stand-in replacement of the discovery server's client library class com.collation.platform.util.PortScannerException,
// written from its callers.
package com.collation.platform.util;

/** Thrown when a port scan cannot be made (e.g. the host name does not resolve). */
public class PortScannerException extends Exception {

	private static final long serialVersionUID = 1L;

	public PortScannerException(String message, Throwable cause) {
		super(message, cause);
	}
}
