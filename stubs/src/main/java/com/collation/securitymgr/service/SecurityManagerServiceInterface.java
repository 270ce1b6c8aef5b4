// Stand-in replacement of the discovery server's client library class com.collation.securitymgr.service.SecurityManagerServiceInterface,
// written from its callers.
package com.collation.securitymgr.service;

import com.collation.proxy.api.client.ApiLoginException;

/** The discovery server's security manager service. */
public interface SecurityManagerServiceInterface {

	/** Logs the user in; later service calls of this client run in the returned session. */
	SessionContext login(String user, String password) throws ApiLoginException;
}
