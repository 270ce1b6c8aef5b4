// Stand-in replacement of the discovery server's client library class com.collation.platform.model.topology.storage.StorageSubSystem,
// written from its callers.
package com.collation.platform.model.topology.storage;

import com.collation.platform.model.AttributeNotSetException;
import com.collation.platform.model.ModelObject;

/** A storage subsystem of the model. */
public class StorageSubSystem extends ModelObject {

	private static final long serialVersionUID = 1L;

	public String getAnsiT10Id() throws AttributeNotSetException {
		return (String) getAttribute("ansiT10Id");
	}

	public void setAnsiT10Id(String value) {
		setAttribute("ansiT10Id", value);
	}

	public String getSignature() throws AttributeNotSetException {
		return (String) getAttribute("signature");
	}

	public void setSignature(String value) {
		setAttribute("signature", value);
	}

	public boolean hasSignature() {
		return isSet("signature");
	}

	public String getManufacturer() throws AttributeNotSetException {
		return (String) getAttribute("manufacturer");
	}

	public void setManufacturer(String value) {
		setAttribute("manufacturer", value);
	}

	public String getSerialNumber() throws AttributeNotSetException {
		return (String) getAttribute("serialNumber");
	}

	public void setSerialNumber(String value) {
		setAttribute("serialNumber", value);
	}

	public String getModel() throws AttributeNotSetException {
		return (String) getAttribute("model");
	}

	public void setModel(String value) {
		setAttribute("model", value);
	}
}
