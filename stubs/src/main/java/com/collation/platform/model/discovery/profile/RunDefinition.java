// Stand-in replacement of the discovery server's client library class com.collation.platform.model.discovery.profile.RunDefinition,
// written from its callers.
package com.collation.platform.model.discovery.profile;

import com.collation.platform.model.ModelObject;
import com.collation.platform.model.discovery.scope.Scope;

/** What one discovery run covers: its profile, scope, location tag and address space. */
public class RunDefinition extends ModelObject {

	private static final long serialVersionUID = 1L;

	public void setProfile(DiscoveryProfile value) {
		setAttribute("profile", value);
	}

	public void setScope(Scope value) {
		setAttribute("scope", value);
	}

	public void setLocationTag(String value) {
		setAttribute("locationTag", value);
	}

	public void setAddressSpace(String value) {
		setAttribute("addressSpace", value);
	}
}
