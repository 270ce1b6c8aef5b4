package com.ibm.servicestation.taddm.requests;

import com.collation.proxy.api.client.CMDBApi;
import com.ibm.servicestation.model.ModelApiException;
import com.ibm.servicestation.model.ScopeElement;
import com.ibm.servicestation.model.ScopeSet;
import com.ibm.servicestation.taddm.Messages;
import com.ibm.servicestation.taddm.TaddmConnection;
import com.ibm.servicestation.taddm.TaddmRestConnection;
import com.ibm.servicestation.taddm.utils.ResultsDocHelper;
import com.ibm.servicestation.utils.StringHelper;
import com.ibm.servicestation.utils.XMLMemento;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

/**
 * Move scope elements into a scope set.
 */
public class UpdateScopeSetRequest extends CollationRequest {
    static final String COPYRIGHT = "Acme Confidential\n" + //$NON-NLS-1$
    "Technical Support Appliance Version 2 Release 11 Modification 0\n" + //$NON-NLS-1$
    "(C) Copyright Acme Corp. 2011, 2022";
    
	private String scopesetPid_;
	private List<ScopeElement> scopesToBeMoved_;

	public UpdateScopeSetRequest(TaddmConnection connection) {
		super(connection);
	}

	@Override
	protected IStatus doRun(IProgressMonitor monitor) throws Exception {
		TaddmConnection c = getConnection();
		TaddmRestConnection rc = c.getRestApi();

		ScopeSet set = ResultsDocHelper.getScopeSetByPid(c, scopesetPid_,
				3);
		if (set == null) {
			throw new ModelApiException(18,
					Messages.scope_set_unknown);
		}

		List<ScopeElement> currentScopes = getAllScopesIncludingExclusions(set
				.getScopeElements());
		// The moved elements' exclusions are checked too, so no clash can come in through an
		// exclusion.
		List<ScopeElement> newScopesToCheck = getAllScopesIncludingExclusions(scopesToBeMoved_);
		// Unlike the element update, PIDs are not compared here, so an element already in this set
		// clashes with itself.
		checkIfDuplicate(newScopesToCheck,
				currentScopes);

		XMLMemento m = ResultsDocHelper.createDoc();

		// fills the result doc with the updated scope set.
		ResultsDocHelper.updateScopeSet(m.createChild("Scope"), set,
				scopesToBeMoved_); 

		// put takes a scopeset and adds the given scope elements to it
		rc.put("/rest/model/ModelObject", null, m);
        
        // delete the scope elements that have been moved if moved list is present.
        if (scopesToBeMoved_ != null) {
            for (ScopeElement scope : scopesToBeMoved_) {
                // Each moved element is deleted by its own PID; the order of the list sets the
                // order of the deletes.
                rc.delete(NLS.bind("/rest/model/ModelObject/{0}", scope.getPid()), null, null);
            }
        }

		// Synchronize scopes on the server.
		CMDBApi api = c.getCmdbApi();
		api.synchScopes();
		return Status.OK_STATUS;
	}

	public String getScopesetPid() {
		return scopesetPid_;
	}

	public void setScopesetPid(String scopesetPid) {
		scopesetPid_ = scopesetPid;
	}
	/**
	 * Sets the list of scopes that needs to be moved to the requested scope set.
	 * 
	 */
	public void setScopesToBeMoved(List<ScopeElement> scopes) {
		scopesToBeMoved_ = scopes;
	}

	private void checkIfDuplicate(List<ScopeElement> newElements,
			List<ScopeElement> elems) throws ModelApiException {
		if (newElements == null || elems == null) {
			return;
		}
		for (ScopeElement newBean : newElements) {
			String newName = newBean.getName();
			String newExternalForm = newBean.toExternalForm();
			for (ScopeElement elem : elems) {
				String name = elem.getName();
				String externalForm = elem.toExternalForm();
				if (StringHelper.equalsWithNulls(name, newName)
						|| StringHelper.equalsWithNulls(externalForm, newExternalForm)) {
					// conflict.
					throw new ModelApiException(13,
							Messages.scope_duplicate);
				}
			}
		}
	}

	/**
	 * Make a list containing all scope elements from bean list, including any listed 
	 * exclusions.  Return this list.
	 * 
	 * @param scopes scope list from a bean
	 * @return list containing all scopes and exclusions
	 */
	private List<ScopeElement> getAllScopesIncludingExclusions(List<ScopeElement> scopes) {
		// A null input gives an empty list, which makes the duplicate check pass without error.
		List<ScopeElement> allScopes = new ArrayList<ScopeElement>();
		if (scopes != null) {
			allScopes.addAll(scopes);
			for (ScopeElement elem : scopes) {
				if (elem.getExclusions() != null) {
					allScopes.addAll(elem.getExclusions());
				}
			}
		}
		return allScopes;
	}

}
