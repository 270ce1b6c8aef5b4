// Stand-in replacement of the discovery server's client library class com.collation.platform.model.AttributeNotSetException,
// written from its callers.
package com.collation.platform.model;

/**
 * Thrown by a model getter whose attribute was never set. Unchecked: callers catch it where an
 * attribute may be missing.
 */
public class AttributeNotSetException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AttributeNotSetException(String message) {
		super(message);
	}
}
