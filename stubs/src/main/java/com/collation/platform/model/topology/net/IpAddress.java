// Stand-in replacement of the discovery server's client library class com.collation.platform.model.topology.net.IpAddress,
// written from its callers.
package com.collation.platform.model.topology.net;

import com.collation.platform.model.AttributeNotSetException;
import com.collation.platform.model.ModelObject;

/** An IP address of the model. */
public class IpAddress extends ModelObject {

	private static final long serialVersionUID = 1L;

	public String getStringNotation() throws AttributeNotSetException {
		return (String) getAttribute("stringNotation");
	}
}
