package com.ibm.servicestation.model;

import java.io.Serializable;

/**
 * A discovery anchor host, optionally restricted to a scope set.
 */
public class Anchor implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Fixed at construction; may hold a host name.
	 */
	private final String ipAddress;
	private ScopeSet scopeRestriction;
	/**
	 * False unless set.
	 */
	private boolean rootServer;

	/** @param ipAddress the address or host name */
	public Anchor(String ipAddress) {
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

	/** True for the discovery server itself. */
	public boolean isRootServer() {
		return rootServer;
	}

	public void setRootServer(boolean rootServer) {
		this.rootServer = rootServer;
	}
}
