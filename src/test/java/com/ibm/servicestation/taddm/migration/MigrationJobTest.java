/*
 * Checks that a deactivated MigrationJob has no run left scheduled, both right after activation
 * and after a run that ends once it is deactivated. The proxy context answers getProperties with
 * an empty Hashtable and null to every other call. The state is read before cancel, which only
 * stops a still-scheduled job from lingering past the test.
 */
package com.ibm.servicestation.taddm.migration;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.Test;
import org.osgi.service.component.ComponentContext;

public class MigrationJobTest {

	private static ComponentContext context() {
		return (ComponentContext) Proxy.newProxyInstance(MigrationJobTest.class.getClassLoader(),
				new Class<?>[] { ComponentContext.class }, (p, m, a) -> m.getName().equals("getProperties") ? new Hashtable<>() : null);
	}

	@Test
	public void deactivateCancelsScheduledRun() {
		MigrationJob job = new MigrationJob();
		job.activate(context());
		job.deactivate(context());
		int state = job.getState();
		job.cancel();
		assertEquals(Job.NONE, state);
	}

	@Test
	public void runAfterDeactivateIsNotRescheduled() {
		MigrationJob job = new MigrationJob();
		job.activate(context());
		job.deactivate(context());
		job.run(new NullProgressMonitor());
		int state = job.getState();
		job.cancel();
		assertEquals(Job.NONE, state);
	}
}
