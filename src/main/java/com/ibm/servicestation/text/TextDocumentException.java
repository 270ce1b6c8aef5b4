package com.ibm.servicestation.text;

/**
 * Thrown when a text document cannot be read, validated or written.
 */
public class TextDocumentException extends Exception {

	/**
	 * Fixed because exceptions are Serializable; change it when the serialized form changes.
	 */
	private static final long serialVersionUID = 1L;

	public TextDocumentException(String message, Throwable cause) {
		super(message, cause);
	}
}
