/*
 * Loads one scope element by its pid. doRun wraps pid_ (inherited from ScopesRequest and set
 * through setPid) in a Guid, asks the CMDB for that object's XML as a string, parses it and
 * converts the first child of the root into the ScopeElement that getScopeElement returns. prepare
 * clears that field.
 */
package com.ibm.servicestation.taddm.requests;

import com.collation.platform.model.Guid;
import com.collation.proxy.api.client.CMDBApi;
import com.ibm.servicestation.model.ScopeElement;
import com.ibm.servicestation.taddm.TaddmConnection;
import com.ibm.servicestation.taddm.utils.ResultsDocHelper;
import com.ibm.servicestation.utils.Memento;
import com.ibm.servicestation.utils.XMLMemento;

import java.io.StringReader;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.xml.sax.InputSource;

@SuppressWarnings("nls")
public class GetScopeElementRequest extends ScopesRequest {

	private ScopeElement scopeElement_;
	
	public GetScopeElementRequest(TaddmConnection connection) {
		super(connection);
	}

	@Override
	protected IStatus doRun(IProgressMonitor monitor) throws Exception {
		TaddmConnection taddmConnection = getConnection();
		CMDBApi api = taddmConnection.getCmdbApi();
		// The pid must be set before running, since it becomes the Guid of the lookup.
		String objectOutput = api.findXML(new Guid(pid_), 4, Integer.MAX_VALUE, null);
		XMLMemento memento = XMLMemento.createReadRoot(new InputSource(
				new StringReader(objectOutput)));
		if(memento != null){
			// Only children[0] is converted and any further children are ignored; a root with no
			// children makes the index fail with ArrayIndexOutOfBoundsException.
			Memento[] children = memento.getChildren();
			scopeElement_ = ResultsDocHelper.getScopeElement(children[0]);
		}
		return Status.OK_STATUS;
	}

	@Override
	public String getPid(){
		return pid_;
	}
	
	public ScopeElement getScopeElement(){
		return scopeElement_;
	}
	
	@Override
	protected void prepare() {
		scopeElement_ = null;
	}
	
	@Override
	public void setPid(String pid){
		pid_ = pid;
	}

}
