// Stand-in replacement of the discovery server's client library class com.collation.platform.model.ModelObject,
// written from its callers.
package com.collation.platform.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Common base of the model types: holds the object's attribute values by attribute name. A getter of
 * an attribute that was never set throws {@link AttributeNotSetException}.
 */
public abstract class ModelObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Map<String, Object> attributes_ = new LinkedHashMap<String, Object>();

	/** Whether the named attribute was set (a set attribute may hold null). */
	public boolean isSet(String name) {
		return attributes_.containsKey(name);
	}

	/** The value of the named attribute. */
	public Object getAttribute(String name) throws AttributeNotSetException {
		if (!attributes_.containsKey(name)) {
			throw new AttributeNotSetException(getClass().getSimpleName() + "." + name + " is not set");
		}
		return attributes_.get(name);
	}

	public void setAttribute(String name, Object value) {
		attributes_.put(name, value);
	}

	/** The names of the set attributes, in the order they were first set. */
	public Set<String> getAttributeNames() {
		return new LinkedHashSet<String>(attributes_.keySet());
	}

	public Guid getGuid() throws AttributeNotSetException {
		return (Guid) getAttribute("guid");
	}

	public void setGuid(Guid guid) {
		setAttribute("guid", guid);
	}

	/** Class name and attributes; related model objects are shown by class name and guid only. */
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder(getClass().getSimpleName()).append('[');
		String sep = "";
		for (Map.Entry<String, Object> e : attributes_.entrySet()) {
			s.append(sep).append(e.getKey()).append('=').append(shortForm(e.getValue()));
			sep = ",";
		}
		return s.append(']').toString();
	}

	private static String shortForm(Object value) {
		if (value instanceof ModelObject) {
			ModelObject mo = (ModelObject) value;
			return mo.getClass().getSimpleName() + "(" + mo.attributes_.get("guid") + ")";
		}
		if (value instanceof Object[]) {
			StringBuilder s = new StringBuilder("[");
			String sep = "";
			for (Object o : (Object[]) value) {
				s.append(sep).append(shortForm(o));
				sep = ",";
			}
			return s.append(']').toString();
		}
		return String.valueOf(value);
	}
}
