/*
 * Holds the details of one discovery run: who started it, its type, its status and how it ended,
 * the server and profile it used, its start and end times, its number of sensor logs, and the
 * scope elements it covers.
 */
package com.ibm.servicestation.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A discovery run of the discovery server.
 */
public class DiscoveryRun extends ModelBean {

	private static final long serialVersionUID = 1L;

	private String runId;
	private String initiator;
	/**
	 * Run type, status and termination type are plain int codes, and no range is checked here, so
	 * any int is kept as given.
	 */
	private int runType;
	private int status;
	private int terminationType;
	private String serverId;
	private String profileName;
	/**
	 * Start and end times are kept as given, and nothing here checks that the end comes after the
	 * start.
	 */
	private long startTime;
	private long endTime;
	private int sensorLogCount;
	private List<ScopeElement> scopeElements;

	public String getRunId() {
		return runId;
	}

	public void setRunId(String runId) {
		this.runId = runId;
	}

	public String getInitiator() {
		return initiator;
	}

	public void setInitiator(String initiator) {
		this.initiator = initiator;
	}

	public int getRunType() {
		return runType;
	}

	public void setRunType(int runType) {
		this.runType = runType;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getTerminationType() {
		return terminationType;
	}

	public void setTerminationType(int terminationType) {
		this.terminationType = terminationType;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getProfileName() {
		return profileName;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public int getSensorLogCount() {
		return sensorLogCount;
	}

	public void setSensorLogCount(int sensorLogCount) {
		this.sensorLogCount = sensorLogCount;
	}

	/** The scope elements the run covers, or null when none were given. */
	public List<ScopeElement> getScopeElements() {
		return scopeElements;
	}

	public void addScopeElement(ScopeElement element) {
		// The list is only created on the first add, so a run that was never given an element
		// reports null from getScopeElements rather than an empty list, and callers must check for
		// null.
		if (scopeElements == null) {
			scopeElements = new ArrayList<ScopeElement>();
		}
		scopeElements.add(element);
	}
}
