// Stand-in replacement of the discovery server's client library class com.ibm.cdb.platform.remoting.UnavailableServiceException,
// written from its callers.
package com.ibm.cdb.platform.remoting;

/** Thrown when a service of the discovery server cannot be reached (e.g. the server is not started). */
public class UnavailableServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnavailableServiceException(String message) {
		super(message);
	}
}
