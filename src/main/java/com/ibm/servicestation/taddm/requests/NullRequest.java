/*
 * A request that does no work of its own: doRun only calls getConnection and reports OK, so
 * running it exercises just the connection step.
 */
package com.ibm.servicestation.taddm.requests;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.taddm.TaddmConnection;

import java.lang.invoke.MethodHandles;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class NullRequest extends CollationRequest {

	private static Log logger = Log.getLog(MethodHandles.lookup()
			.lookupClass());

	public NullRequest(TaddmConnection connection) {
		super(connection);
	}

	@Override
	protected IStatus doRun(IProgressMonitor monitor) throws Exception {
		getConnection();
		return Status.OK_STATUS;
	}

	/**
	 * There is no result field to reset.
	 */
	@Override
	protected void prepare() {
		// Do nothing
	}

}
