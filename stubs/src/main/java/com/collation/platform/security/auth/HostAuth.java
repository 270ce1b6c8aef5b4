// Stand-in replacement of the discovery server's client library class com.collation.platform.security.auth.HostAuth,
// written from its callers.
package com.collation.platform.security.auth;

import java.util.Map;

/** A credential for logging in to a host (password or SSH key). */
public class HostAuth extends GenericAuth {

	private static final long serialVersionUID = 1L;

	public HostAuth(String name, Map<String, ?> properties) {
		super(name, properties);
	}

	/** The "authtype" property, e.g. "authType_password" or "authType_pki". */
	public String getAuthType() {
		return getString("authtype");
	}
}
