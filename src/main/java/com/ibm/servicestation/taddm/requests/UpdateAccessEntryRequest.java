/*
 * Updates an existing discovery access entry on the server. The entry's PID is split into its key
 * parts, and a server entry is built from them. The inherited update copies the bean's values into
 * that entry, which is then sent through the CMDB API.
 */
package com.ibm.servicestation.taddm.requests;

import com.collation.discover.manager.DiscoveryAccessEntry;
import com.collation.proxy.api.client.CMDBApi;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.taddm.TaddmConnection;

import java.lang.invoke.MethodHandles;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Update existing access entry.
 */
public class UpdateAccessEntryRequest extends AccessEntryRequest {
    static final String COPYRIGHT = "Acme Confidential\n" + //$NON-NLS-1$
    "Technical Support Appliance Version 2 Release 11 Modification 0\n" + //$NON-NLS-1$
    "(C) Copyright Acme Corp. 2011, 2022";
    
	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	public UpdateAccessEntryRequest(TaddmConnection connection) {
		super(connection);
	}

	@Override
	protected IStatus doRun(IProgressMonitor monitor) throws Exception {
		TaddmConnection c = getConnection();
		CMDBApi api = c.getCmdbApi();
		// Index 0 becomes the first constructor argument and index 1 the name, so fromPid must
		// return at least two parts.
		String[] parts = fromPid(entry_.getPid());
		String cn = parts[0];
		String name = parts[1];
		DiscoveryAccessEntry dae = new DiscoveryAccessEntry(cn, name);
		update(dae, entry_);
		dae = api.updateDiscoveryAccessEntry(dae);
		return Status.OK_STATUS;
	}
}
