// Stand-in replacement of the discovery server's client library class com.collation.discover.manager.DiscoverManagerInterface,
// written from its callers.
package com.collation.discover.manager;

import com.collation.platform.security.auth.GenericAuthMap;
import com.collation.proxy.api.client.ApiException;

/** The discovery server's discovery manager service. */
public interface DiscoverManagerInterface {

	/** All credentials the discovery manager holds. */
	GenericAuthMap getAuth() throws ApiException;
}
