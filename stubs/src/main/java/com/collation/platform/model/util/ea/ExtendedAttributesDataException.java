// Stand-in replacement of the discovery server's client library class com.collation.platform.model.util.ea.ExtendedAttributesDataException,
// written from its callers.
package com.collation.platform.model.util.ea;

/** Thrown when the extended attributes of a model object cannot be read. */
public class ExtendedAttributesDataException extends Exception {

	private static final long serialVersionUID = 1L;

	public ExtendedAttributesDataException(String message, Throwable cause) {
		super(message, cause);
	}
}
