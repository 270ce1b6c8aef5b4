package com.ibm.servicestation.slim;

import java.io.Serializable;

/**
 * A storage device managed by the appliance's SLIM administration: its address, the user name
 * to log in with and the certificate (SSH key) to authenticate with.
 */
public class SlimDevice implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Only read here; nothing in this class sets these fields.
	 */
	private String ipAddress;
	private String userName;
	private String certificate;

	public String getIpAddress() {
		return ipAddress;
	}

	public String getUserName() {
		return userName;
	}

	public String getCertificate() {
		return certificate;
	}
}
