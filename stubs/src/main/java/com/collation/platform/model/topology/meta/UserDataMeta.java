// Stand-in replacement of the discovery server's client library class com.collation.platform.model.topology.meta.UserDataMeta,
// written from its callers.
package com.collation.platform.model.topology.meta;

import com.collation.platform.model.AttributeNotSetException;
import com.collation.platform.model.ModelObject;

/** Meta data of the extended attributes that one category defines for a model class. */
public class UserDataMeta extends ModelObject {

	private static final long serialVersionUID = 1L;

	public void setName(String value) {
		setAttribute("name", value);
	}

	public String getDisplayName() throws AttributeNotSetException {
		return (String) getAttribute("displayName");
	}

	public String getCategory() throws AttributeNotSetException {
		return (String) getAttribute("category");
	}

	public void setCategory(String value) {
		setAttribute("category", value);
	}

	public String getGlobalName() throws AttributeNotSetException {
		return (String) getAttribute("globalName");
	}

	public void setGlobalName(String value) {
		setAttribute("globalName", value);
	}

	public UserDataAttributeMeta[] getAttrMeta() throws AttributeNotSetException {
		return (UserDataAttributeMeta[]) getAttribute("attrMeta");
	}

	public void setAttrMeta(UserDataAttributeMeta[] value) {
		setAttribute("attrMeta", value);
	}
}
