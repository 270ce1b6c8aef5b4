/*
 * Creates a scope set with the given name and records its name and server guid as the request's
 * result. It refuses a name that already exists and creates the scope through the CMDB API. It
 * then queries for a Scope with that name to read the guid the server assigned, since nothing from
 * setScope is kept. The result is read with getScopeSet after run, and prepare clears it on every
 * run.
 */
package com.ibm.servicestation.taddm.requests;

import com.collation.platform.model.discovery.scope.Scope;
import com.collation.proxy.api.client.CMDBApi;
import com.collation.proxy.api.client.DataResultSet;
import com.collation.proxy.api.util.ModelObjectFactory;
import com.ibm.servicestation.model.ModelApiException;
import com.ibm.servicestation.model.ScopeSet;
import com.ibm.servicestation.taddm.Messages;
import com.ibm.servicestation.taddm.TaddmConnection;
import com.ibm.servicestation.taddm.utils.ResultsDocHelper;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class AddScopeSetRequest extends ScopesRequest {

	static final String COPYRIGHT = "Example Corp Confidential\n" + "Technical Support Appliance Version 2 Release 11 Modification 0\n"
			+ "(C) Copyright Example Corp. 2011, 2022";

	private String name_;
	private ScopeSet scopeset_;

	public AddScopeSetRequest(TaddmConnection connection) {
		super(connection);
	}

	@Override
	protected IStatus doRun(IProgressMonitor monitor) throws Exception {
		TaddmConnection c = getConnection();
		CMDBApi api = c.getCmdbApi();

		ScopeSet old = ResultsDocHelper.getScopeSetByName(c, name_, 1); // null if not found
		if (old != null) {
			throw new ModelApiException(12, Messages.scope_set_duplicate);
		}
		Scope scope = (Scope) ModelObjectFactory.newInstance(Scope.class);
		scope.setName(name_);
		api.setScope(scope, true);

		// Quotes in the name are doubled so they stay inside the string literal
		String quotedName = name_ == null ? null : name_.replace("'", "''"); //$NON-NLS-1$ //$NON-NLS-2$
		// With a name of O'Neil, the query ends in name == 'O''Neil'.
		DataResultSet dataResultSet = api.executeQuery("select * from Scope where name == '" + quotedName + "'", 2, //$NON-NLS-1$ //$NON-NLS-2$
				null, null);

		Scope actualScope = null;
		try {
			if (dataResultSet.next()) {
				actualScope = (Scope) dataResultSet.getModelObject(2);
			}
		} finally {
			// Closed in finally, so the result set is released even when reading the row fails.
			dataResultSet.close();
		}

		if (actualScope == null) {
			// This is a runtime exception, so run wraps it in a ModelApiException with the general
			// error code.
			throw new IllegalStateException("Created scopeset not found - name: " + name_);
		}

		String guid = actualScope.getGuid().toString();

		scopeset_ = new ScopeSet();
		scopeset_.setName(name_);
		scopeset_.setPid(guid);

		return Status.OK_STATUS; // Success
	}

	public String getName() {
		return name_;
	}

	public ScopeSet getScopeSet() {
		return scopeset_;
	}

	@Override
	protected void prepare() {
		// Clears the previous result, so a failed run leaves getScopeSet returning null rather
		// than the last set.
		scopeset_ = null;
	}

	public void setName(String name) {
		name_ = name;
	}
}
