package com.ibm.servicestation.model;

/**
 * A scope element holding an IP network: an address and a subnet mask.
 */
public class IpNetworkScope extends ScopeElement {

	private static final long serialVersionUID = 1L;

	private String ipAddress;
	private String subnetMask;

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getSubnetMask() {
		return subnetMask;
	}

	public void setSubnetMask(String subnetMask) {
		this.subnetMask = subnetMask;
	}

	@Override
	public String toExternalForm() {
		return ipAddress + "/" + subnetMask;
	}
}
