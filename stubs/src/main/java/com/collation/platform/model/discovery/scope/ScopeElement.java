// Stand-in replacement of the discovery server's client library class com.collation.platform.model.discovery.scope.ScopeElement,
// written from its callers.
package com.collation.platform.model.discovery.scope;

import com.collation.platform.model.ModelObject;

/** One element (address, range or network) of a scope set. */
public class ScopeElement extends ModelObject {

	private static final long serialVersionUID = 1L;
}
