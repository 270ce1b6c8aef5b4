// Stand-in replacement of the discovery server's client library class com.collation.platform.model.discovery.scope.Scope,
// written from its callers.
package com.collation.platform.model.discovery.scope;

import com.collation.platform.model.AttributeNotSetException;
import com.collation.platform.model.ModelObject;

/** A scope set: a named set of scope elements to discover. */
public class Scope extends ModelObject {

	private static final long serialVersionUID = 1L;

	public String getName() throws AttributeNotSetException {
		return (String) getAttribute("name");
	}

	public void setName(String value) {
		setAttribute("name", value);
	}

	public void setElements(ScopeElement[] value) {
		setAttribute("elements", value);
	}
}
