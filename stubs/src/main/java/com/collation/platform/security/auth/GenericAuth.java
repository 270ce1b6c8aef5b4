// Stand-in replacement of the discovery server's client library class com.collation.platform.security.auth.GenericAuth,
// written from its callers.
package com.collation.platform.security.auth;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named credential: its properties are those of a discovery access entry ("username",
 * "password", "authtype", ...).
 */
public class GenericAuth implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name_;
	private final Map<String, Object> properties_ = new LinkedHashMap<String, Object>();

	public GenericAuth(String name, Map<String, ?> properties) {
		name_ = name;
		if (properties != null) {
			properties_.putAll(properties);
		}
	}

	public String getName() {
		return name_;
	}

	/** The named property as text, null if absent. */
	protected String getString(String key) {
		Object value = properties_.get(key);
		return value == null ? null : value.toString();
	}

	public String getUserName() {
		return getString("username");
	}

	public String getPassword() {
		return getString("password");
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[name=" + name_ + ",username=" + getUserName() + "]";
	}
}
