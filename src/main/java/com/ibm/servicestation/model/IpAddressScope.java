package com.ibm.servicestation.model;

/**
 * A scope element holding a single IP address.
 */
public class IpAddressScope extends ScopeElement {

	private static final long serialVersionUID = 1L;

	private String ipAddress;

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	@Override
	public String toExternalForm() {
		// Null when no address was set.
		return ipAddress;
	}
}
