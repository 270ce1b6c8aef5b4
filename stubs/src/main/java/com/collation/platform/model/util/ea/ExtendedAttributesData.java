// Stand-in replacement of the discovery server's client library class com.collation.platform.model.util.ea.ExtendedAttributesData,
// written from its callers.
package com.collation.platform.model.util.ea;

import com.collation.platform.model.ModelObject;
import com.collation.proxy.api.common.AttrNameValue;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The extended attributes of one model object (its "extendedAttributes" attribute, an array of
 * {@link AttrNameValue}), grouped by category.
 */
public class ExtendedAttributesData {

	private final ModelObject object_;

	public ExtendedAttributesData(ModelObject object) {
		object_ = object;
	}

	/** Category name to (attribute name to value as text). */
	public Map<String, Map<String, String>> getExtendedAttributes() throws ExtendedAttributesDataException {
		final AttrNameValue[] attrs;
		try {
			attrs = (AttrNameValue[]) object_.getAttribute("extendedAttributes");
		} catch (Exception e) {
			throw new ExtendedAttributesDataException("No extended attributes in " + object_, e);
		}
		Map<String, Map<String, String>> result = new LinkedHashMap<String, Map<String, String>>();
		if (attrs != null) {
			for (AttrNameValue attr : attrs) {
				Map<String, String> category = result.get(attr.category);
				if (category == null) {
					category = new LinkedHashMap<String, String>();
					result.put(attr.category, category);
				}
				category.put(attr.name, attr.value == null ? null : attr.value.toString());
			}
		}
		return result;
	}
}
