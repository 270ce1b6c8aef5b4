/*
 * Lists every Scope object in the CMDB as ScopeSet models. doRun streams the findXML result into a
 * byte buffer, parses it into an XMLMemento and lets ResultsDocHelper.getScopeSets build the list
 * that getScopes returns. setFill has to be called before running to change the query depth, and
 * prepare clears the previous list.
 */
package com.ibm.servicestation.taddm.requests;

import com.collation.proxy.api.client.CMDBApi;
import com.ibm.servicestation.model.ScopeSet;
import com.ibm.servicestation.taddm.TaddmConnection;
import com.ibm.servicestation.taddm.utils.ResultsDocHelper;
import com.ibm.servicestation.utils.XMLMemento;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.xml.sax.InputSource;

/**
 * This class gets list of Collation ScopeSets<br>
 * fill - determining, if ScopeElements objects should be loaded:<br>
 * true - ScopeElements objects are loaded
 *
 *
 */

@SuppressWarnings("nls")
public class GetScopeSetsRequest extends ScopesRequest {

	private List<ScopeSet> scopes_;
	private boolean fill_;
	
	public GetScopeSetsRequest(TaddmConnection connection) {
		super(connection);
	}

	@Override
	protected IStatus doRun(IProgressMonitor monitor) throws Exception {
		TaddmConnection taddmConnection = getConnection();
		CMDBApi api = taddmConnection.getCmdbApi();
		// Depth 3 with fill and 1 without; no other argument of the query changes.
		int depth = fill_ ? 3 : 1;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
		api.findXML("Scope", depth, 4, null, null, null, null, null, baos);
		XMLMemento memento = XMLMemento.createReadRoot(new InputSource(
				new ByteArrayInputStream(baos.toByteArray())));
		// A null memento leaves scopes_ null, so callers of getScopes must handle null as well as
		// an empty list.
		if(null != memento){
			scopes_ = ResultsDocHelper.getScopeSets(memento);
		}
		return Status.OK_STATUS;
	}

	public List<ScopeSet> getScopes(){
		return scopes_;
	}

	public boolean isFill(){
		return fill_;
	}
	
	@Override
	protected void prepare() {
		scopes_ = null;
	}
	
	public void setFill(boolean fill){
		fill_ = fill;
	}
	
}
