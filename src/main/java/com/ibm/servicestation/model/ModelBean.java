package com.ibm.servicestation.model;

import java.io.Serializable;

/**
 * The members that the model objects of the discovery server share: pid, name, display name and the time
 * of their last change.
 */
public class ModelBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Subclasses inherit these fields; none of them is checked, so any may stay null, and
	 * lastModified stays 0 until set.
	 */
	private String pid;
	private String name;
	private String displayName;
	private long lastModified;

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
}
