/*
 * Updates one scope element and its exclusions inside an existing scope set. doRun loads the set
 * by PID and rejects the change if the element or a new exclusion clashes with a different element
 * already in the set. Otherwise it writes the updated set as an XML document through the REST
 * connection and then synchronises scopes through the CMDB API.
 */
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
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Update a scope element and its exclusions within a scope set.
 */
public class UpdateScopeElementRequest extends ScopesRequest {
    static final String COPYRIGHT = "Acme Confidential\n" + //$NON-NLS-1$
    "Technical Support Appliance Version 2 Release 11 Modification 0\n" + //$NON-NLS-1$
    "(C) Copyright Acme Corp. 2011, 2022";
    

	private ScopeElement bean_;
	private String scopesetPid_;
	/**
	 * May stay null, in which case the exclusion duplicate check is skipped.
	 */
	private List<ScopeElement> exclusions_;

	public UpdateScopeElementRequest(TaddmConnection connection) {
		super(connection);
	}

	@Override
	protected IStatus doRun(IProgressMonitor monitor) throws Exception {
		TaddmConnection c = getConnection();
		TaddmRestConnection rc = c.getRestApi();

		ScopeSet set = ResultsDocHelper.getScopeSetByPid(c, scopesetPid_,
				3);
		// A missing set fails with code 18 before anything is written.
		if (set == null) {
			throw new ModelApiException(18,
					Messages.scope_set_unknown);
		}

		List<ScopeElement> elems = set.getScopeElements();
		// Flattens the set's elements plus each element's exclusions, one level deep, so new
		// entries are compared against both.
		List<ScopeElement> elemsIncludingExclusions = new ArrayList<ScopeElement>();
		if (elems != null) {
			elemsIncludingExclusions.addAll(elems);
			for (ScopeElement elem : elems) {
				if (elem.getExclusions() != null) {
					elemsIncludingExclusions.addAll(elem.getExclusions());
				}
			}
		}
		// The element is checked before its exclusions, so a clash on the element itself is
		// reported first.
		checkIfDuplicate(Arrays.asList(bean_), elemsIncludingExclusions);
		checkIfDuplicate(exclusions_, elemsIncludingExclusions);

		XMLMemento m = ResultsDocHelper.createDoc();

		// fills the result doc with the updated scope set.
		ResultsDocHelper.updateScopeSet(m.createChild("Scope"), set, bean_,
				exclusions_); //$NON-NLS-1$

		rc.put("/rest/model/ModelObject", null, m);

		// Synchronize scopes on the server.
		CMDBApi api = c.getCmdbApi();
		// Runs only after the put has returned.
		api.synchScopes();
		return Status.OK_STATUS;
	}

	/**
	 * A match on name or external form counts as a duplicate only when the PIDs differ. For
	 * example, renaming element P1 from a to b passes its comparison with its own stored copy, and
	 * fails only if another PID already uses b or the same external form.
	 */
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
				if ((StringHelper.equalsWithNulls(name, newName) || StringHelper
						.equalsWithNulls(externalForm, newExternalForm))
						&& !StringHelper.equalsWithNulls(newBean.getPid(), elem.getPid())) {
					// conflict
					throw new ModelApiException(13,
							Messages.scope_duplicate);
				}
			}
		}

	}

	public ScopeElement getScopeElementBean() {
		return bean_;
	}

	public String getScopesetPid() {
		return scopesetPid_;
	}

	public void setScopeElement(ScopeElement bean) {
		bean_ = bean;
	}

	public void setScopesetPid(String scopesetPid) {
		scopesetPid_ = scopesetPid;
	}

	public void setScopeExclusions(List<ScopeElement> scopeExclusions) {
		exclusions_ = scopeExclusions;
	}

}
