package com.ibm.servicestation.utils;

/**
 * A node of an XML document: attributes, text data and child nodes addressed by element name.
 */
public interface Memento {

	/** Appends a new child element of the given type and returns it. */
	Memento createChild(String type);

	/** Appends a new child element of the given type holding the value as text (none when null). */
	Memento createChild(String type, Object value);

	/** Returns the first child element of the given type, or null. */
	Memento getChild(String type);

	/** Returns the text of the first child of the given type, or the default when there is none. */
	String getChild(String type, String defaultValue);

	/** Returns the text of the first child of the given type as an int, or the default. */
	int getChild(String type, int defaultValue);

	/** Returns the text of the first child of the given type as a long, or the default. */
	long getChild(String type, long defaultValue);

	/** Returns all child elements. */
	Memento[] getChildren();

	/** Returns the child elements of the given type. */
	Memento[] getChildren(String type);

	/** Returns the element name. */
	String getName();

	/** Returns the attribute value, or null when it is absent. */
	String getString(String key);

	/** Returns the attribute value, or the default when it is absent. */
	String getString(String key, String defaultValue);

	/** Returns the attribute value as a long, or the default when it is absent or not a number. */
	long getLong(String key, long defaultValue);

	/** Returns the element's own text, or null when it has none. */
	String getText();

	/** Sets an attribute; a null value removes it. */
	void setString(String key, String value);

	/** Sets an integer attribute. */
	void setInt(String key, int value);
}
