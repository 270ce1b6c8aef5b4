package com.ibm.servicestation.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A discovery profile of the discovery server, with its sensors.
 */
public class DiscoveryProfile extends ModelBean {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until the first addSensor, so callers must handle null. The returned list is the live
	 * one.
	 */
	private List<DiscoverySensor> sensors;

	/** The sensors of the profile, or null when it has none. */
	public List<DiscoverySensor> getSensors() {
		return sensors;
	}

	public void addSensor(DiscoverySensor sensor) {
		if (sensors == null) {
			sensors = new ArrayList<DiscoverySensor>();
		}
		sensors.add(sensor);
	}
}
