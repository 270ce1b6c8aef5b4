/*
 * Fetches every DiscoveryProfile from the CMDB as XML and turns the result into model objects.
 * doRun has the CMDB API stream the findXML result into an in-memory buffer, parses that buffer
 * into an XMLMemento and hands it to ResultsDocHelper, which builds the list that getProfiles
 * returns. The fill flag chooses the query depth, and prepare resets the stored list.
 */
package com.ibm.servicestation.taddm.requests;

import com.collation.proxy.api.client.CMDBApi;
import com.ibm.servicestation.model.DiscoveryProfile;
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
 * This class gets list of Collation DiscoveryProfiles<br>
 * fill - determining, if the child objects should be loaded:<br>
 * true - only first level child objects are loaded
 *
 *
 */

@SuppressWarnings("nls")
public class GetProfilesRequest extends CollationRequest {
	
	/**
	 * Result of the last doRun; null after prepare, and it stays null when parsing yields no
	 * memento.
	 */
	private List<DiscoveryProfile> profiles_;
	private boolean fill_;
	
	public GetProfilesRequest(TaddmConnection connection) {
		super(connection);

	}

	public boolean isFill(){return fill_;}
	
	public void setFill(boolean fill){fill_ = fill;}
	
	@Override
	protected IStatus doRun(IProgressMonitor monitor) throws Exception {
		TaddmConnection taddmConnection = getConnection();
		CMDBApi api = taddmConnection.getCmdbApi();
		// The depth is the only part of the query that fill changes: 2 with fill, 1 without.
		int depth = fill_ ? 2 : 1;
        // findXML writes into a stream here, so the output is buffered in memory and then re-read
        // as bytes by the XML parser.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
		api.findXML("DiscoveryProfile", depth, 4, null, null, null, null, null, baos);
		XMLMemento memento = XMLMemento.createReadRoot(new InputSource(
				new ByteArrayInputStream(baos.toByteArray())));
		if(null != memento){
			profiles_ = ResultsDocHelper.getProfiles(memento);
		}
		return Status.OK_STATUS;
	}

	public List<DiscoveryProfile> getProfiles(){
		return profiles_;
	}
	
	@Override
	protected void prepare() {
		profiles_ = null;	
	}
	
}
