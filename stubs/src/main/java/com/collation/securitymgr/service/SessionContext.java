// Stand-in replacement of the discovery server's client library class com.collation.securitymgr.service.SessionContext,
// written from its callers (the result of SecurityManagerServiceInterface.login).
package com.collation.securitymgr.service;

import com.collation.authorizationmgr.auth.UserPrincipal;

import java.io.Serializable;

/** A logged-in user and the id of its session with the server. */
public class SessionContext implements Serializable {

	private static final long serialVersionUID = 1L;

	private final UserPrincipal user_;
	private final String session_;

	public SessionContext(UserPrincipal user, String session) {
		user_ = user;
		session_ = session;
	}

	public String getSession() {
		return session_;
	}

	@Override
	public String toString() {
		return "SessionContext[" + user_ + "," + session_ + "]";
	}
}
