/*
 * Loads one scope set by pid_ and fails instead of returning nothing when it is not found. doRun
 * fetches the object's XML from the CMDB as a string, parses it and converts the root's Scope
 * child through ResultsDocHelper.
 */
package com.ibm.servicestation.taddm.requests;

import com.collation.platform.model.Guid;
import com.collation.proxy.api.client.CMDBApi;
import com.ibm.servicestation.model.ModelApiException;
import com.ibm.servicestation.model.ScopeSet;
import com.ibm.servicestation.taddm.Messages;
import com.ibm.servicestation.taddm.TaddmConnection;
import com.ibm.servicestation.taddm.utils.ResultsDocHelper;
import com.ibm.servicestation.utils.XMLMemento;

import java.io.StringReader;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.xml.sax.InputSource;

/**
 * This class gets list of Collation ScopeSet
 *
 *
 */

@SuppressWarnings("nls")
public class GetScopeSetRequest extends ScopesRequest {

	private ScopeSet scopeSet_;
	
	public GetScopeSetRequest(TaddmConnection connection) {
		super(connection);
	}

	@Override
	protected IStatus doRun(IProgressMonitor monitor) throws Exception {
		TaddmConnection taddmConnection = getConnection();
		CMDBApi api = taddmConnection.getCmdbApi();
		String objectOutput = api.findXML(new Guid(pid_), 4, Integer.MAX_VALUE, null);
		XMLMemento memento = XMLMemento.createReadRoot(new InputSource(
				new StringReader(objectOutput)));
		// Only the child element named Scope is read from the parsed document.
		scopeSet_ = ResultsDocHelper.getScopeSet(memento.getChild("Scope"));
		// A null result becomes ModelApiException code 18 with the scope_set_unknown message, so a
		// run that returns OK leaves getScopeSet non-null.
		if(scopeSet_ == null){
			throw new ModelApiException(18, Messages.scope_set_unknown);
		}
		return Status.OK_STATUS;
	}

	public ScopeSet getScopeSet(){
		return scopeSet_;
	}
	
}
