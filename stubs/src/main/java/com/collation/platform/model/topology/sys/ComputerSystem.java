// Stand-in replacement of the discovery server's client library class com.collation.platform.model.topology.sys.ComputerSystem,
// written from its callers.
package com.collation.platform.model.topology.sys;

import com.collation.platform.model.AttributeNotSetException;
import com.collation.platform.model.ModelObject;
import com.collation.platform.model.topology.net.IpInterface;

/** A computer system of the model. */
public class ComputerSystem extends ModelObject {

	private static final long serialVersionUID = 1L;

	public String getManufacturer() throws AttributeNotSetException {
		return (String) getAttribute("manufacturer");
	}

	public void setManufacturer(String value) {
		setAttribute("manufacturer", value);
	}

	public boolean hasManufacturer() {
		return isSet("manufacturer");
	}

	public String getSerialNumber() throws AttributeNotSetException {
		return (String) getAttribute("serialNumber");
	}

	public void setSerialNumber(String value) {
		setAttribute("serialNumber", value);
	}

	public boolean hasSerialNumber() {
		return isSet("serialNumber");
	}

	public String getModel() throws AttributeNotSetException {
		return (String) getAttribute("model");
	}

	public void setModel(String value) {
		setAttribute("model", value);
	}

	public boolean hasModel() {
		return isSet("model");
	}

	public String getVMID() throws AttributeNotSetException {
		return (String) getAttribute("VMID");
	}

	public void setVMID(String value) {
		setAttribute("VMID", value);
	}

	public String getSystemBoardUUID() throws AttributeNotSetException {
		return (String) getAttribute("systemBoardUUID");
	}

	public void setSystemBoardUUID(String value) {
		setAttribute("systemBoardUUID", value);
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

	public IpInterface[] getIpInterfaces() throws AttributeNotSetException {
		return (IpInterface[]) getAttribute("ipInterfaces");
	}
}
