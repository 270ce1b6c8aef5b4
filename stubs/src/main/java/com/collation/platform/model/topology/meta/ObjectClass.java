// Stand-in replacement of the discovery server's client library class com.collation.platform.model.topology.meta.ObjectClass,
// written from its callers.
package com.collation.platform.model.topology.meta;

import com.collation.platform.model.AttributeNotSetException;
import com.collation.platform.model.ModelObject;

/** Meta data of one model class. */
public class ObjectClass extends ModelObject {

	private static final long serialVersionUID = 1L;

	public String getName() throws AttributeNotSetException {
		return (String) getAttribute("name");
	}

	public String getBaseClass() throws AttributeNotSetException {
		return (String) getAttribute("baseClass");
	}

	public boolean hasBaseClass() {
		return isSet("baseClass");
	}

	public Boolean getPersistable() throws AttributeNotSetException {
		return (Boolean) getAttribute("persistable");
	}

	public ObjectAttribute[] getObjectAttributes() throws AttributeNotSetException {
		return (ObjectAttribute[]) getAttribute("objectAttributes");
	}
}
