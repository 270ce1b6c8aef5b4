package com.ibm.servicestation.taddm.utils;

import static org.junit.Assert.assertNotNull;

import com.collation.platform.model.topology.meta.ObjectAttribute;
import com.collation.platform.model.topology.meta.ObjectClass;

import org.junit.Test;

public class ModelMetaNodeTest {

	/** An attribute whose optional array type is not set is kept, with an empty array value. */
	@Test
	public void attributeWithoutArrayTypeIsKept() {
		// The attribute has a name and type but no array type.
		ObjectAttribute attr = new ObjectAttribute();
		attr.setAttribute("name", "label");
		attr.setAttribute("type", "java.lang.String");
		ObjectClass clazz = new ObjectClass();
		clazz.setAttribute("name", "ComputerSystem");
		clazz.setAttribute("objectAttributes", new ObjectAttribute[] { attr });

		// The label attribute must still be found on ComputerSystem.
		assertNotNull(ModelMetaNode.getRoot(new ObjectClass[] { clazz }).findElement("ComputerSystem").getAttribute("label"));
	}
}
