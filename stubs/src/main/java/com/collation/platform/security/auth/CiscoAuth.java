// Stand-in replacement of the discovery server's client library class com.collation.platform.security.auth.CiscoAuth,
// written from its callers.
package com.collation.platform.security.auth;

import java.util.Map;

/** A credential for a Cisco device. */
public class CiscoAuth extends GenericAuth {

	private static final long serialVersionUID = 1L;

	public CiscoAuth(String name, Map<String, ?> properties) {
		super(name, properties);
	}
}
