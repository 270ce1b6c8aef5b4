package com.ibm.servicestation.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A discovery access entry (credential): an auth class, a name, its properties and an optional
 * scope set it is restricted to.
 */
public class AccessEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	private String pid;
	private String name;
	private String authClassName;
	private ScopeSet scopeRestriction;
	/**
	 * 0 until set.
	 */
	private long passwordLastchanged;
	/**
	 * Every value must be Serializable, or serialising the entry throws NotSerializableException.
	 */
	private Map<String, Object> properties = new HashMap<String, Object>();

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAuthClassName() {
		return authClassName;
	}

	public void setAuthClassName(String authClassName) {
		this.authClassName = authClassName;
	}

	public ScopeSet getScopeRestriction() {
		return scopeRestriction;
	}

	public void setScopeRestriction(ScopeSet scopeRestriction) {
		this.scopeRestriction = scopeRestriction;
	}

	/** Time of the last password change in milliseconds, 0 if unknown. */
	public long getPasswordLastchanged() {
		return passwordLastchanged;
	}

	public void setPasswordLastchanged(long passwordLastchanged) {
		this.passwordLastchanged = passwordLastchanged;
	}

	/** The live property map. */
	public Map<String, Object> getProperties() {
		// Changes to the returned map go straight into the entry.
		return properties;
	}

	/** The value of a property, or defaultValue when it is not set. */
	public Object getProperty(String key, Object defaultValue) {
		final Object value = properties.get(key);
		// A key mapped to null also yields defaultValue.
		return value != null ? value : defaultValue;
	}

	public void setProperty(String key, Object value) {
		properties.put(key, value);
	}

	/** Leaves the properties out, as they may hold a password. */
	@Override
	public String toString() {
		// The scope set is shown by name only.
		return "AccessEntry [name=" + name + ", authClassName=" + authClassName + ", pid=" + pid + ", scopeRestriction="
				+ (scopeRestriction == null ? null : scopeRestriction.getName()) + "]";
	}
}
