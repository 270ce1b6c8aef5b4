/*
 * Starts a discovery run on the server from a named profile and one scope, then records the
 * returned run id. Callers set the profile name, the run name and the scopes (through
 * addScopeElement or setScopesAndSets) before the request runs. doRun finds the profile by
 * scanning every DiscoveryProfile, turns the first listed bean into a server Scope, and wraps both
 * in a RunDefinition to start the run. The result is read afterwards through getDiscoveryRun.
 */
package com.ibm.servicestation.taddm.requests;

import com.collation.platform.model.Guid;
import com.collation.platform.model.discovery.profile.DiscoveryProfile;
import com.collation.platform.model.discovery.profile.RunDefinition;
import com.collation.platform.model.discovery.scope.Scope;
import com.collation.platform.util.ModelFactory;
import com.collation.proxy.api.client.ApiException;
import com.collation.proxy.api.client.CMDBApi;
import com.collation.proxy.api.client.DataResultSet;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.DiscoveryRun;
import com.ibm.servicestation.model.ModelApiException;
import com.ibm.servicestation.model.ScopeElement;
import com.ibm.servicestation.model.ScopeSet;
import com.ibm.servicestation.taddm.Messages;
import com.ibm.servicestation.taddm.TaddmConnection;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class StartDiscoveryRequest extends CollationRequest {
    static final String COPYRIGHT = "Acme Confidential\n" + //$NON-NLS-1$
    "Technical Support Appliance Version 2 Release 11 Modification 0\n" + //$NON-NLS-1$
    "(C) Copyright Acme Corp. 2011, 2022";
    
	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	private DiscoveryRun discoveryRun_;
	private String profileName_;
	private String runName_;
	/**
	 * Holds ScopeElement or ScopeSet beans. doRun reads only the first entry, and any other type
	 * makes doRun throw IllegalStateException.
	 */
	private List<Object> scopesAndSets_;

	public StartDiscoveryRequest(TaddmConnection connection) {
		super(connection);
	}

	/**
	 * The list is created on first use, so a request with no scopes added keeps a null list, which
	 * doRun rejects with code 10.
	 */
	public void addScopeElement(ScopeElement bean) {
		if (scopesAndSets_ == null) {
			scopesAndSets_ = new ArrayList<Object>();
		}
		scopesAndSets_.add(bean);
	}

	/**
	 * Find discovery profile by name.
	 *
	 * @param api
	 * @param name
	 * @return DiscoveryProfile
	 * @throws ApiException
	 * @throws IllegalStateException if desired profile not found
	 */
	private DiscoveryProfile getDiscoveryProfile(CMDBApi api, String name)
			throws ApiException, IllegalStateException {
		String query = "select * from DiscoveryProfile"; //$NON-NLS-1$
		DiscoveryProfile discoveryProfile = null;
		DataResultSet dataResultSet = null;
		try {
			// Profiles are matched on the client side. The first one whose name equals the
			// argument wins, and a null name never matches, so it ends in the
			// IllegalStateException below.
			dataResultSet = api.executeQuery(query, 4, null,
					null);
			while (dataResultSet.next()) {
				DiscoveryProfile candidate = (DiscoveryProfile) dataResultSet
						.getModelObject(4);
				if (candidate != null && name != null
						&& name.equals(candidate.getName())) {
					discoveryProfile = candidate;
					break;
				}
			}
		} finally {
			// Runs in finally, so the result set is closed even when the loop breaks early or next
			// throws. A close failure is only logged at debug, so it does not replace the real
			// outcome.
			if (dataResultSet != null) {
				try {
					dataResultSet.close();
				} catch (Exception e) {
					logger.debug("Failed to close DataResultSet", e);
				}
			}
		}
		if (discoveryProfile == null) {
			throw new IllegalStateException(
					"Requested discovery profile not found: " + name); //$NON-NLS-1$
		}
		return discoveryProfile;
	}

	@Override
	protected IStatus doRun(IProgressMonitor monitor) throws Exception {
		TaddmConnection c = getConnection();
		CMDBApi api = c.getCmdbApi();
		if (logger.isDebugEnabled()) {
			logger.debug("Start discovery: runname=" + runName_ + " scopes="
					+ scopesAndSets_ + " profile=" + profileName_);
		}
		try {
			api.synchScopes();
			logger.debug("synchScopes called"); //$NON-NLS-1$
		} catch (Exception e) {
			// log only, discovery continues
			logger.error("Error from synchScope: " + e); //$NON-NLS-1$
		}
		Scope scope = null;
		// This check comes after synchScopes, so a missing scope list still triggers the sync call
		// before failing with code 10.
		if (scopesAndSets_ == null) {
			throw new ModelApiException(10,
					Messages.disco_no_scopes_specified);
		}
		// Extra entries are only logged and then ignored, because only index 0 is read below.
		if (scopesAndSets_.size() > 1) {
			logger.error("Scope set size greater than 1: "
					+ scopesAndSets_.size());
		}

		// The profile is resolved before the scope, so an unknown profile name fails before any
		// scope lookup on the server.
		DiscoveryProfile discoveryProfile = getDiscoveryProfile(api,
				profileName_);

		String pid = null;
		Object bean = scopesAndSets_.get(0);
		// A single element is fetched by its PID and wrapped in a new one-element Scope. An
		// element the server does not return fails with code 17.
		if (bean instanceof ScopeElement) {
			pid = ((ScopeElement) bean).getPid();

			com.collation.platform.model.discovery.scope.ScopeElement scopeElement =
					(com.collation.platform.model.discovery.scope.ScopeElement) api
							.find(new Guid(pid), 4, null);
			if (scopeElement == null) {
				throw new ModelApiException(17,
						Messages.disco_no_scopes_specified);
			}
			com.collation.platform.model.discovery.scope.ScopeElement[] scopeElementArray = { scopeElement };
			scope = (Scope) ModelFactory.newInstance(Scope.class);
			scope.setName("TSA scope discovery"); //$NON-NLS-1$
			scope.setElements(scopeElementArray);
		} else if (bean instanceof ScopeSet) {
			// A set PID already names a server Scope, so that Scope is used directly. A missing
			// set fails with code 18.
			pid = ((ScopeSet) bean).getPid();
			scope = (Scope) api.find(new Guid(pid), 4, null);
			if (scope == null) {
				throw new ModelApiException(
						18,
						Messages.disco_no_scopes_specified);
			}
		} else {
			throw new IllegalStateException(
					"Invalid bean type for discovery: " + bean.toString());
		}

		// Location tag and address space are set to null explicitly, which leaves only the profile
		// and the scope on the definition.
		RunDefinition runDef = (RunDefinition) ModelFactory.newInstance(
				RunDefinition.class, (String) null);
		runDef.setProfile(discoveryProfile);
		runDef.setScope(scope);
		runDef.setLocationTag(null);
		runDef.setAddressSpace(null);
		// The numeric run id from the server is stored as a string on the DiscoveryRun, together
		// with the profile name.
		long runId = api.startDiscoveryRetID(runDef, runName_);

		discoveryRun_ = new DiscoveryRun();
		discoveryRun_.setRunId(Long.toString(runId));
		discoveryRun_.setProfileName(profileName_);

		if (logger.isDebugEnabled()) {
			logger.debug("Discovery started: " + discoveryRun_);
		}
		return Status.OK_STATUS;
	}

	public DiscoveryRun getDiscoveryRun() {
		return discoveryRun_;
	}

	public String getProfileName() {
		return profileName_;
	}

	public String getRunName() {
		return runName_;
	}

	public List<Object> getScopesAndSets() {
		return scopesAndSets_;
	}

	@Override
	protected void prepare() {
		// Clears any result from an earlier run, so a run that fails afterwards leaves
		// getDiscoveryRun returning null.
		discoveryRun_ = null;
	}

	public void setProfileName(String profileName) {
		profileName_ = profileName;
	}

	public void setRunName(String name) {
		runName_ = name;
	}

	/**
	 * The list is stored as given, not copied, so a later addScopeElement appends to this same
	 * list.
	 */
	public void setScopesAndSets(List<Object> scopesAndSets) {
		scopesAndSets_ = scopesAndSets;
	}
}
