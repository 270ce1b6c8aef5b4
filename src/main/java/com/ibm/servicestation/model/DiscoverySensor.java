package com.ibm.servicestation.model;


/**
 * A sensor configuration of the discovery server, enabled or not.
 */
public class DiscoverySensor extends ModelBean {

	private static final long serialVersionUID = 1L;

	/**
	 * False until setEnabled(true).
	 */
	private boolean enabled;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
