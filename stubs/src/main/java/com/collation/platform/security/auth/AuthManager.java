// Stand-in replacement of the discovery server's client library class com.collation.platform.security.auth.AuthManager,
// written from its callers.
package com.collation.platform.security.auth;

import com.collation.platform.model.topology.net.IpAddress;

import java.util.List;

/** Looks up the credentials of one kind that the discovery server holds for an address. */
public final class AuthManager {

	/**
	 * In this stub getAuth always throws UnsupportedOperationException, whereas the real client
	 * library returns the credentials the discovery server holds.
	 */
	private AuthManager() {
	}

	/** The credentials of the given class that may be used for the address, in the server's order. */
	public static <T extends GenericAuth> List<T> getAuth(Class<T> authClass, IpAddress ip) {
		// The credentials live in the discovery server's store.
		throw new UnsupportedOperationException("discovery server stand-in not available yet");
	}
}
