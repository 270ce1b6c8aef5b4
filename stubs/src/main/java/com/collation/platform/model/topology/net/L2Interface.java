// Stand-in replacement of the discovery server's client library class com.collation.platform.model.topology.net.L2Interface,
// written from its callers.
package com.collation.platform.model.topology.net;

import com.collation.platform.model.AttributeNotSetException;
import com.collation.platform.model.ModelObject;

/** A layer 2 (hardware) interface of the model. */
public class L2Interface extends ModelObject {

	private static final long serialVersionUID = 1L;

	public String getHwAddress() throws AttributeNotSetException {
		return (String) getAttribute("hwAddress");
	}
}
