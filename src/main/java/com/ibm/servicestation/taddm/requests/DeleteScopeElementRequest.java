/*
 * Deletes one scope element through the REST model endpoint, using the pid from setPid. It then
 * synchronises scopes through the CMDB API, the same step AddScopeElementRequest ends with.
 */
package com.ibm.servicestation.taddm.requests;

import com.collation.proxy.api.client.CMDBApi;
import com.ibm.servicestation.taddm.TaddmConnection;
import com.ibm.servicestation.taddm.TaddmRestConnection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

public class DeleteScopeElementRequest extends ScopesRequest {

	static final String COPYRIGHT = "Example Corp Confidential\n" + "Technical Support Appliance Version 2 Release 11 Modification 0\n"
			+ "(C) Copyright Example Corp. 2011, 2022";

	public DeleteScopeElementRequest(TaddmConnection connection) {
		super(connection);
	}

	@Override
	protected IStatus doRun(IProgressMonitor monitor) throws Exception {
		TaddmConnection c = getConnection();
		TaddmRestConnection rc = c.getRestApi();
		rc.delete(NLS.bind("/rest/model/ModelObject/{0}", pid_), null, null); //$NON-NLS-1$

		CMDBApi api = c.getCmdbApi();
		// Reached only when the REST delete returned without throwing; otherwise scopes are not
		// synchronised and run reports a ModelApiException.
		api.synchScopes();

		return Status.OK_STATUS;
	}
	
	@Override
	public void setPid(String pid) {
		pid_ = pid;
	}
}
