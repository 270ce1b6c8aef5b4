package com.ibm.servicestation.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An element of a scope set (an address, a range or a network), with the elements excluded from
 * it.
 */
public abstract class ScopeElement implements Serializable {

	private static final long serialVersionUID = 1L;

	private String pid;
	private String name;
	private String displayName;
	private String scopeSetPid;
	/**
	 * The position is kept as text, not parsed into a number.
	 */
	private String index;
	private List<ScopeElement> exclusions;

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

	/** The pid of the scope set holding this element. */
	public String getScopeSetPid() {
		return scopeSetPid;
	}

	public void setScopeSetPid(String scopeSetPid) {
		this.scopeSetPid = scopeSetPid;
	}

	/** The position of the element in its scope set. */
	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}

	/** The excluded elements, or null when there are none. */
	public List<ScopeElement> getExclusions() {
		// A live list: changes through it change the element.
		return exclusions;
	}

	public void addExclusion(ScopeElement exclusion) {
		// The list is created on the first exclusion, so an element never given one reports null
		// rather than an empty list.
		if (exclusions == null) {
			exclusions = new ArrayList<ScopeElement>();
		}
		// Duplicates and null are added as given.
		exclusions.add(exclusion);
	}

	/** The addresses covered, as text: an address, "start-end" or "address/mask". */
	public abstract String toExternalForm();
}
