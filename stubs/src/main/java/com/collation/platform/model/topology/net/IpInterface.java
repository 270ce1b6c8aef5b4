// Stand-in replacement of the discovery server's client library class com.collation.platform.model.topology.net.IpInterface,
// written from its callers.
package com.collation.platform.model.topology.net;

import com.collation.platform.model.AttributeNotSetException;
import com.collation.platform.model.ModelObject;

/** An IP interface of the model: an IP address bound to a layer 2 interface. */
public class IpInterface extends ModelObject {

	private static final long serialVersionUID = 1L;

	public IpAddress getIpAddress() throws AttributeNotSetException {
		return (IpAddress) getAttribute("ipAddress");
	}

	public L2Interface getL2Interface() throws AttributeNotSetException {
		return (L2Interface) getAttribute("l2Interface");
	}

	public boolean hasL2Interface() {
		return isSet("l2Interface");
	}
}
