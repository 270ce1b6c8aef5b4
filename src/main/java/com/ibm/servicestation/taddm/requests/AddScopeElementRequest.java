/*
 * Adds one scope element, with optional exclusions, to an existing scope set found by its pid. The
 * set's current elements and their exclusions are gathered into one list, and the new element and
 * each exclusion are checked against it. The set is then written back through the REST model
 * endpoint and scopes are synchronised. The scope set pid and the element must be set before run;
 * exclusions may stay null.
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

public class AddScopeElementRequest extends ScopesRequest {

	static final String COPYRIGHT = "Example Corp Confidential\n" + "Technical Support Appliance Version 2 Release 11 Modification 0\n"
			+ "(C) Copyright Example Corp. 2011, 2022";

	private ScopeElement bean_;
	private List<ScopeElement> exclusionBean_;
	private String scopesetPid_;

	public AddScopeElementRequest(TaddmConnection connection) {
		super(connection);
	}

	@Override
	protected IStatus doRun(IProgressMonitor monitor) throws Exception {
		TaddmConnection c = getConnection();
		TaddmRestConnection rc = c.getRestApi();
		ScopeSet set = ResultsDocHelper.getScopeSetByPid(c, scopesetPid_, 3);
		if (set == null) {
			throw new ModelApiException(18, Messages.scope_set_unknown);
		}
		final List<ScopeElement> elems = set.getScopeElements(); // May be null
		// A flat list of the existing elements plus every exclusion they carry, so a new entry
		// that clashes with an existing exclusion is also rejected.
		final List<ScopeElement> elemsIncludingExclusions = new ArrayList<ScopeElement>();
		if (elems != null) {
			// check if we are trying to add duplicates
			elemsIncludingExclusions.addAll(elems);
			// add in any exclusions
			for (ScopeElement elem : elems) {
				if (elem.getExclusions() != null) {
					elemsIncludingExclusions.addAll(elem.getExclusions());
				}
			}
		}

		// Check for duplicates of the new bean against any scopeElems
		checkIfDuplicate(Arrays.asList(bean_), elemsIncludingExclusions);

		// Check for duplicates of any of the exclusion beans against the existing
		// elements and their exclusions
		checkIfDuplicate(exclusionBean_, elemsIncludingExclusions);

		// The new element has no server pid yet, so a placeholder is set before it goes into the
		// document.
		bean_.setPid("Unknown");
		XMLMemento m = ResultsDocHelper.createDoc();
		ResultsDocHelper.updateScopeSet(m.createChild("Scope"), set, bean_, exclusionBean_);
		// The document is built from the fetched set, the new element and its exclusions, and is
		// sent as a single update.
		rc.put("/rest/model/ModelObject", null, m);

		final CMDBApi api = c.getCmdbApi();
		// Reached only when the REST write returned without throwing.
		api.synchScopes();

		return Status.OK_STATUS;
	}

	/**
	 * Throws error 13 at the first new element whose name or external form equals that of any
	 * existing one. Either match is enough, so elements with different names but the same external
	 * form still clash. A null list on either side skips the check.
	 */
	private void checkIfDuplicate(List<ScopeElement> newElements, List<ScopeElement> elems) throws ModelApiException {
		if (newElements == null || elems == null) {
			return;
		}
		for (ScopeElement newBean : newElements) {
			String newName = newBean.getName();
			String newExternalForm = newBean.toExternalForm();
			for (ScopeElement elem : elems) {
				String name = elem.getName();
				String externalForm = elem.toExternalForm();
				if (StringHelper.equalsWithNulls(name, newName) || StringHelper.equalsWithNulls(externalForm, newExternalForm)) {
					throw new ModelApiException(13, Messages.scope_duplicate);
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

	public void setScopeExclusions(List<ScopeElement> exclusions) {
		exclusionBean_ = exclusions;
	}
}
