package com.ibm.servicestation.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A named set of scope elements that a discovery can run against.
 */
public class ScopeSet extends ModelBean {

	private static final long serialVersionUID = 1L;

	/**
	 * A new set is enabled until told otherwise.
	 */
	private boolean enabled = true;
	private List<ScopeElement> scopeElements;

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
		// The list is created on the first add, so a set never given an element reports null
		// rather than an empty list.
		if (scopeElements == null) {
			scopeElements = new ArrayList<ScopeElement>();
		}
		scopeElements.add(element);
	}
}
