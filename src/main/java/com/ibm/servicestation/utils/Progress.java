package com.ibm.servicestation.utils;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Progress monitor helpers.
 */
public final class Progress {

	private Progress() {
	}

	/** Returns the monitor, or a monitor that does nothing when it is null. */
	public static IProgressMonitor monitorFor(IProgressMonitor monitor) {
		return monitor == null ? new NullProgressMonitor() : monitor;
	}

	/** Returns a monitor for the given ticks of a monitor whose task has begun. */
	@SuppressWarnings("deprecation")
	public static IProgressMonitor subMonitorFor(IProgressMonitor monitor, int ticks) {
		// A null or do-nothing monitor gets no wrapper, since its ticks go nowhere.
		if (monitor == null || monitor instanceof NullProgressMonitor)
			return monitorFor(monitor);
		// The ticks count toward the parent's total, so beginTask must already have been called on
		// the parent.
		return new SubProgressMonitor(monitor, ticks);
	}

	/** Throws OperationCanceledException when the monitor was canceled. */
	public static void checkCanceled(IProgressMonitor monitor) {
		// A null monitor never counts as canceled.
		if (monitor != null && monitor.isCanceled())
			throw new OperationCanceledException();
	}
}
