// Stand-in replacement of the discovery server's client library class com.collation.discover.manager.DiscoveryAccessEntry,
// written from its callers.
package com.collation.discover.manager;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A discovery access entry (credential): the credential class name, the entry's name and its
 * properties ("username", "password", "authtype", "scopename", ...).
 */
public class DiscoveryAccessEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String authClassName_;
	private final String name_;
	private final Map<String, Object> properties_ = new LinkedHashMap<String, Object>();

	public DiscoveryAccessEntry(String authClassName, String name) {
		authClassName_ = authClassName;
		name_ = name;
	}

	public String getAuthClassName() {
		return authClassName_;
	}

	public String getName() {
		return name_;
	}

	/** The named property, null if absent. */
	public Object getProperty(String key) {
		return properties_.get(key);
	}

	public void setProperty(String key, Object value) {
		properties_.put(key, value);
	}

	/** The entry's properties (the entry's own, changeable map). */
	public Map<String, Object> getProperties() {
		return properties_;
	}

	@Override
	public String toString() {
		return "DiscoveryAccessEntry[" + authClassName_ + "-" + name_ + "]";
	}
}
