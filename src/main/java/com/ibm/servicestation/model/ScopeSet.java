package com.ibm.servicestation.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A named set of scope elements that a discovery can run against.
 */
public class ScopeSet implements Serializable {

	private static final long serialVersionUID = 1L;

	private String pid;
	private String name;
	private String displayName;
	private long lastModified;
	private boolean enabled = true;
	private List<ScopeElement> scopeElements;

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

	/** The elements of the set, or null when it has none. */
	public List<ScopeElement> getScopeElements() {
		return scopeElements;
	}

	public void addScopeElement(ScopeElement element) {
		if (scopeElements == null) {
			scopeElements = new ArrayList<ScopeElement>();
		}
		scopeElements.add(element);
	}
}
