/*
 * Deletes one discovery profile. Its pid, a guid string set with setPid, is passed to the CMDB
 * API's delete as a one-element array.
 */
package com.ibm.servicestation.taddm.requests;

import com.collation.platform.model.Guid;
import com.collation.proxy.api.client.CMDBApi;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.taddm.TaddmConnection;

import java.lang.invoke.MethodHandles;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

public class DeleteDiscoveryProfileRequest extends CollationRequest {
	
	static final String COPYRIGHT = "Example Corp Confidential\n" + 
			"Technical Support Appliance Version 2 Release 11 Modification 0\n" + 
			"(C) Copyright Example Corp. 2011, 2022";
	
	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
	private String pid_;

	public DeleteDiscoveryProfileRequest(TaddmConnection connection) {
		super(connection);
	}

	@Override
	protected IStatus doRun(IProgressMonitor monitor) throws Exception {
		TaddmConnection c = getConnection();
		CMDBApi api = c.getCmdbApi();
		final Guid guid = new Guid(pid_);
		final int n = api.delete(new Guid[] { guid }, null);
		// The delete returns a count, and any count above zero is success. Zero comes back as an
		// error status rather than a thrown exception, so callers must check the status that run
		// returns.
		if (n > 0) {
			if (logger.isDebugEnabled()) {
				logger.debug(NLS.bind("Discovery profile deleted: {0}", guid)); //$NON-NLS-1$
			}
			return Status.OK_STATUS;
		}
		return new Status(IStatus.ERROR, "com.ibm.servicestation.taddm", "Discovery profile not deleted"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	public void setPid(String pid) {
		pid_ = pid;
	}
	
}
