// Stand-in replacement of the discovery server's client library class com.collation.platform.model.topology.phys.physpkg.PhysicalPackage,
// written from its callers.
package com.collation.platform.model.topology.phys.physpkg;

import com.collation.platform.model.AttributeNotSetException;
import com.collation.platform.model.ModelObject;

/** A physical package (chassis, card, drive) of the model. */
public class PhysicalPackage extends ModelObject {

	private static final long serialVersionUID = 1L;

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
