/*
 * Reads the CMDB's Configuration objects and converts them into DiscoverySensor models. doRun
 * buffers the depth-1 findXML output in memory, parses it and passes the memento to
 * ResultsDocHelper.getSensors; getSensors returns that list, and prepare resets it to null.
 */
package com.ibm.servicestation.taddm.requests;

import com.collation.proxy.api.client.CMDBApi;
import com.ibm.servicestation.model.DiscoverySensor;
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
 * This class returns List of Sensors.
 *
 *
 */

@SuppressWarnings("nls")
public class GetSensorsRequest extends CollationRequest {

	private List<DiscoverySensor> sensors_;
	
	public GetSensorsRequest(TaddmConnection connection) {
		super(connection);
	}

	@Override
	protected IStatus doRun(IProgressMonitor monitor) throws Exception {
		TaddmConnection taddmConnection = getConnection();
		CMDBApi api = taddmConnection.getCmdbApi();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The sensor list comes from objects of class Configuration, always at depth 1; this
		// request has no fill option.
		api.findXML("Configuration", 1, 4, null, null, null, null, null, baos);
		XMLMemento memento = XMLMemento.createReadRoot(new InputSource(
				new ByteArrayInputStream(baos.toByteArray())));
		// When parsing yields no memento, sensors_ stays null rather than becoming empty.
		if(null != memento){
			sensors_ = ResultsDocHelper.getSensors(memento);
		}									
		return Status.OK_STATUS;
	}
	
	public List<DiscoverySensor> getSensors(){
		return sensors_;
	}

	@Override
	protected void prepare() {
		sensors_ = null;
	}
}
