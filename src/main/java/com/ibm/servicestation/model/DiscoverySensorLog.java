/*
 * Describes one sensor log file as a serialisable bean: its pid, its file name, the id of the run
 * that wrote it and its last-modified time.
 */
package com.ibm.servicestation.model;

import java.io.Serializable;

/**
 * A log file written by the sensors of a discovery run.
 */
public class DiscoverySensorLog implements Serializable {

	private static final long serialVersionUID = 1L;

	private String pid;
	private String name;
	private String runId;
	/**
	 * Stays 0 until it is set.
	 */
	private long lastModified;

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

	public String getRunId() {
		return runId;
	}

	public void setRunId(String runId) {
		this.runId = runId;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
}
