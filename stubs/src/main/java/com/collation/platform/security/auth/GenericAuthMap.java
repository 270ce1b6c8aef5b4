// Stand-in replacement of the discovery server's client library class com.collation.platform.security.auth.GenericAuthMap,
// written from its callers.
package com.collation.platform.security.auth;

import java.io.Serializable;

/** The credentials known to the discovery manager. */
public class GenericAuthMap implements Serializable {

	private static final long serialVersionUID = 1L;

	private final GenericAuth[] auths_;

	public GenericAuthMap(GenericAuth[] auths) {
		auths_ = auths == null ? new GenericAuth[0] : auths.clone();
	}

	public GenericAuth[] getAuths() {
		return auths_.clone();
	}
}
