package com.ibm.servicestation.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * An object of the discovery server's inventory, with its plain attributes as properties.
 */
public class InventoryObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private String pid;
	private String name;
	private String displayName;
	private long lastModified;
	private String className;
	private Map<String, String> properties = new HashMap<String, String>();

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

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

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	/** The live map of the object's attributes by name. */
	public Map<String, String> getProperties() {
		return properties;
	}
}
