// Stand-in replacement of the discovery server's client library class com.collation.platform.model.topology.meta.ObjectAttribute,
// written from its callers.
package com.collation.platform.model.topology.meta;

import com.collation.platform.model.AttributeNotSetException;
import com.collation.platform.model.ModelObject;

/** Meta data of one attribute of a model class. */
public class ObjectAttribute extends ModelObject {

	private static final long serialVersionUID = 1L;

	public String getName() throws AttributeNotSetException {
		return (String) getAttribute("name");
	}

	public String getType() throws AttributeNotSetException {
		return (String) getAttribute("type");
	}

	public Boolean getArrayType() throws AttributeNotSetException {
		return (Boolean) getAttribute("arrayType");
	}

	public String getRelationshipType() throws AttributeNotSetException {
		return (String) getAttribute("relationshipType");
	}

	public Boolean getReverseRelationship() throws AttributeNotSetException {
		return (Boolean) getAttribute("reverseRelationship");
	}
}
