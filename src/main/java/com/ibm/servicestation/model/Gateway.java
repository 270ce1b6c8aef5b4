package com.ibm.servicestation.model;

import java.io.Serializable;

/**
 * A discovery gateway host, optionally restricted to a scope set.
 */
public class Gateway implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String ipAddress;
	/**
	 * Null when the gateway is not restricted to a scope set; only the restriction can change
	 * after construction.
	 */
	private ScopeSet scopeRestriction;

	/** @param ipAddress the address or host name */
	public Gateway(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public ScopeSet getScopeRestriction() {
		return scopeRestriction;
	}

	public void setScopeRestriction(ScopeSet scopeRestriction) {
		this.scopeRestriction = scopeRestriction;
	}
}
