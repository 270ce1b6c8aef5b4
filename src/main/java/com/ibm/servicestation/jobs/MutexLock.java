package com.ibm.servicestation.jobs;

import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * Scheduling rule that lets only one job holding a MutexLock run at a time.
 */
public class MutexLock implements ISchedulingRule {

	@Override
	public boolean contains(ISchedulingRule rule) {
		// A rule contains only itself.
		return rule == this;
	}

	@Override
	public boolean isConflicting(ISchedulingRule rule) {
		// Any two MutexLock instances conflict, so jobs holding different instances still run one
		// at a time.
		return rule instanceof MutexLock;
	}
}
