/*
 * A plain holder for a sensor's name, display name and its default and current timeouts, with a
 * getter and setter per field.
 */
package com.ibm.servicestation.model;

import java.io.Serializable;

/**
 * The default and current timeout of a discovery sensor.
 */
public class SensorTimeout implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String displayName;
	/**
	 * Both timeouts are kept as text exactly as set; nothing here parses them or fixes a unit.
	 */
	private String defaultTimeout;
	private String currentTimeout;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDefaultTimeout() {
		return defaultTimeout;
	}

	public void setDefaultTimeout(String defaultTimeout) {
		this.defaultTimeout = defaultTimeout;
	}

	public String getCurrentTimeout() {
		return currentTimeout;
	}

	public void setCurrentTimeout(String currentTimeout) {
		this.currentTimeout = currentTimeout;
	}
}
