/*
 * Deletes a scope set given its guid pid. The Scope is fetched by guid only to learn its name,
 * since deleteScope takes the name.
 */
package com.ibm.servicestation.taddm.requests;

import com.collation.platform.model.Guid;
import com.collation.platform.model.discovery.scope.Scope;
import com.collation.proxy.api.client.CMDBApi;
import com.ibm.servicestation.taddm.TaddmConnection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class DeleteScopeSetRequest extends ScopesRequest {

	static final String COPYRIGHT = "Example Corp Confidential\n" + "Technical Support Appliance Version 2 Release 11 Modification 0\n"
			+ "(C) Copyright Example Corp. 2011, 2022";

	public DeleteScopeSetRequest(TaddmConnection connection) {
		super(connection);
	}

	@Override
	protected IStatus doRun(IProgressMonitor monitor) throws Exception {
		TaddmConnection c = getConnection();

		CMDBApi api = c.getCmdbApi();
		Guid g = new Guid(pid_);
		// Any failure here or in the delete comes out of run as a ModelApiException.
		Scope scope = (Scope) api.find(g, 1, null);
		String scopesetName = scope.getName();
		api.deleteScope(scopesetName, false, true);
		
		return Status.OK_STATUS;
	}
}
