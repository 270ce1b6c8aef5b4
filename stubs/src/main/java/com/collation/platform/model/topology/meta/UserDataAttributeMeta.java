// Stand-in replacement of the discovery server's client library class com.collation.platform.model.topology.meta.UserDataAttributeMeta,
// written from its callers.
package com.collation.platform.model.topology.meta;

import com.collation.platform.model.AttributeNotSetException;
import com.collation.platform.model.ModelObject;

/** Meta data of one extended attribute. */
public class UserDataAttributeMeta extends ModelObject {

	private static final long serialVersionUID = 1L;

	public void setParent(UserDataMeta value) {
		setAttribute("parent", value);
	}

	public String getAttrName() throws AttributeNotSetException {
		return (String) getAttribute("attrName");
	}

	public void setAttrName(String value) {
		setAttribute("attrName", value);
	}

	public String getAttrType() throws AttributeNotSetException {
		return (String) getAttribute("attrType");
	}

	public void setAttrType(String value) {
		setAttribute("attrType", value);
	}
}
