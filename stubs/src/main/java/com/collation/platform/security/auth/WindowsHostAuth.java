// Stand-in replacement of the discovery server's client library class com.collation.platform.security.auth.WindowsHostAuth,
// written from its callers.
package com.collation.platform.security.auth;

import java.util.Map;

/** A credential for logging in to a Windows host. */
public class WindowsHostAuth extends HostAuth {

	private static final long serialVersionUID = 1L;

	public WindowsHostAuth(String name, Map<String, ?> properties) {
		super(name, properties);
	}
}
