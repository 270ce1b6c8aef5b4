package com.ibm.servicestation.model;

import java.io.Serializable;

/**
 * A sensor configuration of the discovery server, enabled or not.
 */
public class DiscoverySensor implements Serializable {

	private static final long serialVersionUID = 1L;

	private String pid;
	private String name;
	private String displayName;
	private long lastModified;
	private boolean enabled;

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

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
