/*
 * Looks up an extended attribute by name across every category of an ExtendedAttributesData
 * object. Both methods read the category-to-attributes map and walk each category's name/value
 * entries in the map's iteration order. They stop at the first name match. If reading the map
 * throws, they log it and report the attribute as not found.
 */
package com.ibm.servicestation.taddm.sensors.common.extendedAttributes;

import com.collation.platform.logger.LogFactory;
import com.collation.platform.logger.Logger;
import com.collation.platform.model.util.ea.ExtendedAttributesData;
import com.collation.platform.model.util.ea.ExtendedAttributesDataException;

import java.lang.invoke.MethodHandles;
import java.util.Iterator;
import java.util.Map;

public class ExtendedAttributesCommon {
	static final String COPYRIGHT   = "IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright IBM Corp. 2011, 2022";
	
	@SuppressWarnings("unused")
	private final static Class<?> MYCLASS      = MethodHandles.lookup().lookupClass();
	private final static String MYCLASS_NAME = MYCLASS.getSimpleName();
	private static Logger LOG = LogFactory.getLogger(MYCLASS);
	
	/**
	 * Returns true if any category holds the name, even when its stored value is null. A failure
	 * to read the attributes gives false, the same result as absence.
	 */
	public static boolean isAttributesDefined(ExtendedAttributesData extendedAttributes, String extendedAttributeName) {
		Iterator<Map.Entry<String, Map<String, String>>> extendedAttributesIterator;
		try {
			extendedAttributesIterator = extendedAttributes.getExtendedAttributes().entrySet().iterator();
		} catch (ExtendedAttributesDataException e) {
			LOG.error(MYCLASS_NAME + ".isAttributesDefined() - unable to get extended attributes", e);
			return false;
		}
	
		while (extendedAttributesIterator.hasNext()) {
			Map.Entry<String, Map<String, String>> nextCategory = extendedAttributesIterator.next();
			
			for (Map.Entry<String, String> nextAttrInEntry : nextCategory.getValue().entrySet()) {
				if (extendedAttributeName.equals(nextAttrInEntry.getKey())) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns the value from the first category that holds the name. A null result can mean the
	 * name is absent, the attributes could not be read, or the stored value itself is null.
	 * isAttributesDefined tells the first case apart from the last.
	 */
	public static String getAttributeStringValue(ExtendedAttributesData extendedAttributes, String extendedAttributeName) {
		Iterator<Map.Entry<String, Map<String, String>>> extendedAttributesIterator;
		try {
			extendedAttributesIterator = extendedAttributes.getExtendedAttributes().entrySet().iterator();
		} catch (ExtendedAttributesDataException e) {
			LOG.error(MYCLASS_NAME + ".getAttributeStringValue() - unable to get extended attributes", e);
			return null;
		}
	
		while (extendedAttributesIterator.hasNext()) {
			Map.Entry<String, Map<String, String>> nextCategory = extendedAttributesIterator.next();
			
			for (Map.Entry<String, String> nextAttrInEntry : nextCategory.getValue().entrySet()) {
				if (extendedAttributeName.equals(nextAttrInEntry.getKey())) {
					return nextAttrInEntry.getValue();
				}
			}
		}
		return null;
	}
}
