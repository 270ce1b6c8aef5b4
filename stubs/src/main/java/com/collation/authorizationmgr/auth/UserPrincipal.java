// Stand-in replacement of the discovery server's client library class com.collation.authorizationmgr.auth.UserPrincipal,
// written from its callers.
package com.collation.authorizationmgr.auth;

import java.io.Serializable;
import java.security.Principal;

/** A user known to the discovery server, by name. */
public class UserPrincipal implements Principal, Serializable {

	private static final long serialVersionUID = 1L;

	private final String name_;

	public UserPrincipal(String name) {
		name_ = name;
	}

	@Override
	public String getName() {
		return name_;
	}

	@Override
	public String toString() {
		return "UserPrincipal[" + name_ + "]";
	}
}
