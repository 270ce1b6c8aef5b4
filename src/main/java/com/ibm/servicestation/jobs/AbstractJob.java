package com.ibm.servicestation.jobs;

import org.eclipse.core.runtime.jobs.Job;

/**
 * Base of the appliance's background jobs: a job that belongs to a family and
 * records the service that owns it and the user who started it.
 */
public abstract class AbstractJob extends Job {

	private Object family_;
	private String jobPid_;
	private String initiator_;

	public AbstractJob(String name) {
		super(name);
	}

	/** Sets the family this job belongs to (see {@link #belongsTo(Object)}). */
	public void setFamily(Object family) {
		family_ = family;
	}

	@Override
	public boolean belongsTo(Object family) {
		// Compares by identity, not equals. A job with no family belongs to none, not even to
		// null.
		return family_ != null && family_ == family;
	}

	/** Sets the persistent ID of the service that owns this job. */
	public void setJobPid(String pid) {
		jobPid_ = pid;
	}

	/** Sets the user who started this job. */
	public void setInitiator(String user) {
		initiator_ = user;
	}

	/** Returns the persistent ID of the service that owns this job. */
	public String getJobPid() {
		// Null until setJobPid; the audit log then leaves out the pid.
		return jobPid_;
	}

	/** Returns the user who started this job. */
	public String getInitiator() {
		// Null until setInitiator; the audit log then leaves out the user.
		return initiator_;
	}
}
