// Stand-in replacement of the discovery server's client library class com.collation.platform.model.GuidFormatException,
// written from its callers.
package com.collation.platform.model;

/** Thrown when a text is not a guid of 32 hexadecimal digits. */
public class GuidFormatException extends Exception {

	private static final long serialVersionUID = 1L;

	public GuidFormatException(String message) {
		super(message);
	}
}
