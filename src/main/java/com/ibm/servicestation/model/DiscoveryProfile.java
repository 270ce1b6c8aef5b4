package com.ibm.servicestation.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A discovery profile of the discovery server, with its sensors.
 */
public class DiscoveryProfile implements Serializable {

	private static final long serialVersionUID = 1L;

	private String pid;
	private String name;
	private String displayName;
	private long lastModified;
	private List<DiscoverySensor> sensors;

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
