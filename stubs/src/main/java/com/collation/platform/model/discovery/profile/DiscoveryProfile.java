// Stand-in replacement of the discovery server's client library class com.collation.platform.model.discovery.profile.DiscoveryProfile,
// written from its callers.
package com.collation.platform.model.discovery.profile;

import com.collation.platform.model.AttributeNotSetException;
import com.collation.platform.model.ModelObject;

/** A discovery profile: which sensors a discovery run uses. */
public class DiscoveryProfile extends ModelObject {

	private static final long serialVersionUID = 1L;

	public String getName() throws AttributeNotSetException {
		return (String) getAttribute("name");
	}
}
