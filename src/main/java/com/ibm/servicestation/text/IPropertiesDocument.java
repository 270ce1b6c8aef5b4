package com.ibm.servicestation.text;

import java.io.IOException;
import java.io.InputStream;

/**
 * An editable properties file offered by a plug-in.
 */
public interface IPropertiesDocument {

	/** Returns the document's current text. */
	String getText() throws TextDocumentException;

	/** Validates and stores new text for the document. */
	void setText(String text) throws TextDocumentException;

	/** Opens a stream on the document's contents. */
	InputStream openStream() throws IOException;
}
