/*
 * Writes a list of scope elements into an existing scope set on the server. doRun loads the set
 * with its elements, gives each new element a placeholder pid, optionally merges in the set's
 * current elements, builds a Scope document through ResultsDocHelper and PUTs it to the REST model
 * endpoint, then asks the CMDB API to synchronise scopes. setImportList and setScopesetPid must be
 * called before running.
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
import com.ibm.servicestation.utils.XMLMemento;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

@SuppressWarnings("nls")
public class ImportScopeElementsRequest extends ScopesRequest {

	/**
	 * Held by reference: doRun renames and may extend this same list, so the caller's list changes
	 * too.
	 */
	private List<ScopeElement> importList_;
	private String scopesetPid_;
	private boolean append_ = false;

	public ImportScopeElementsRequest(TaddmConnection connection) {
		super(connection);
	}

	@Override
	protected IStatus doRun(IProgressMonitor monitor) throws Exception {
		TaddmConnection c = getConnection();
		TaddmRestConnection rc = c.getRestApi();

		// Depth 3 loads the set together with its existing elements, which append mode merges in.
		ScopeSet set = ResultsDocHelper.getScopeSetByPid(c, scopesetPid_, 3);
		if (set == null) {
			throw new ModelApiException(18,
					Messages.scope_set_unknown);
		}
		
		// Placeholder pids are given before the merge, so existing elements keep their real pids;
		// three imports become Unknown0, Unknown1 and Unknown2.
		int index = 0;
		for(ScopeElement element : importList_){
			element.setPid("Unknown" + index); //$NON-NLS-1$
			index ++;
		}

		// Without append, only the imported elements go into the document.
		if (append_){
			List<ScopeElement> existingList = set.getScopeElements();
			if (existingList != null){
				importList_.addAll(existingList);
			}
		}
		
		XMLMemento m = ResultsDocHelper.createDoc();

		ResultsDocHelper.importScopeSet( m.createChild( "Scope" ), set, importList_);

		// An exception from the PUT ends doRun, so synchScopes is not called.
		rc.put("/rest/model/ModelObject", null, m); //$NON-NLS-1$

		CMDBApi api = c.getCmdbApi();
		api.synchScopes();
		return Status.OK_STATUS;
	}

	public List<ScopeElement> getImportList() {
		return importList_;
	}
	
	public void setImportList(List<ScopeElement> importList) {
		importList_ = importList;
	}

	public String getScopesetPid(){
		return scopesetPid_;
	}
	
	public void setScopesetPid(String scopesetPid){
		scopesetPid_ = scopesetPid;
	}

	public boolean getAppend(){
		return append_;
	}
	
	public void setAppend(boolean append){
		append_ = append;
	}
}
