/*
 * Creates a new discovery access entry from the bean set on the request, refusing one whose auth
 * class name and name already exist. The bean's properties are copied onto a fresh server entry
 * and saved. When the save returns an entry, that entry is copied back so the bean picks up its
 * pid and the values the server holds.
 */
package com.ibm.servicestation.taddm.requests;

import com.collation.discover.manager.DiscoveryAccessEntry;
import com.collation.proxy.api.client.CMDBApi;
import com.ibm.servicestation.model.ModelApiException;
import com.ibm.servicestation.taddm.Messages;
import com.ibm.servicestation.taddm.TaddmConnection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class AddAccessEntryRequest extends AccessEntryRequest {

	static final String COPYRIGHT = "Example Corp Confidential\n" + "Technical Support Appliance Version 2 Release 11 Modification 0\n"
			+ "(C) Copyright Example Corp. 2011, 2022";

	public AddAccessEntryRequest(TaddmConnection connection) {
		super(connection);
	}

	@Override
	protected IStatus doRun(IProgressMonitor monitor) throws Exception {
		TaddmConnection c = getConnection();
		CMDBApi api = c.getCmdbApi();

		DiscoveryAccessEntry old = api.getDiscoveryAccessEntry(entry_.getAuthClassName(), entry_.getName()); // null if not found

		if (old != null) {
			// The check comes first because the save call below also updates an entry that already
			// exists.
			throw new ModelApiException(11, Messages.access_entry_duplicate);
		}
		DiscoveryAccessEntry dae = new DiscoveryAccessEntry(entry_.getAuthClassName(), entry_.getName());
		update(dae, entry_);

		dae = api.updateDiscoveryAccessEntry(dae); // create/update
		if (dae != null) {
			update(entry_, dae);
		}

		return Status.OK_STATUS;
	}
}
