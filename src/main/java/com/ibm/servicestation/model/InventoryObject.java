package com.ibm.servicestation.model;

import java.util.HashMap;
import java.util.Map;

/**
 * An object of the discovery server's inventory, with its plain attributes as properties.
 */
public class InventoryObject extends ModelBean {

	private static final long serialVersionUID = 1L;

	private String className;
	private Map<String, String> properties = new HashMap<String, String>();

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	/** The live map of the object's attributes by name. */
	public Map<String, String> getProperties() {
		// Callers change the attributes through this map; there is no setter, so it is never
		// replaced or null.
		return properties;
	}
}
