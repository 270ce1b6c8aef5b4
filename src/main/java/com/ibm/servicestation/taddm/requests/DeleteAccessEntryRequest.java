/*
 * Deletes the discovery access entry named by the request's pid, which is decoded back into its
 * auth class name and entry name.
 */
package com.ibm.servicestation.taddm.requests;

import com.collation.proxy.api.client.CMDBApi;
import com.ibm.servicestation.taddm.TaddmConnection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class DeleteAccessEntryRequest extends AccessEntryRequest {

	static final String COPYRIGHT = "Example Corp Confidential\n" + "Technical Support Appliance Version 2 Release 11 Modification 0\n"
			+ "(C) Copyright Example Corp. 2011, 2022";

	public DeleteAccessEntryRequest(TaddmConnection connection) {
		super(connection);
	}

	@Override
	protected IStatus doRun(IProgressMonitor monitor) throws Exception {
		TaddmConnection c = getConnection();
		CMDBApi api = c.getCmdbApi();
		final String[] parts = fromPid(pid_);
		// A pid that does not split into exactly two parts is reported as an error status, not as
		// a thrown exception.
		if (parts.length == 2) {
			api.deleteDiscoveryAccessEntry(parts[0], parts[1]);
			return Status.OK_STATUS;
		}
		return new Status(IStatus.ERROR, "com.ibm.servicestation.taddm", "Access entry not deleted"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
