/*
 * Base for requests that act on one discovery access entry, holding the model bean and an opaque
 * pid that subclasses set or read around run. A pid is the auth class name and the entry name
 * joined by a dash and Base64-encoded as UTF-8, so it can be rebuilt from an entry and split back
 * into the two keys. The two update methods copy properties in each direction: on the way out the
 * bean's scope restriction becomes a scope set name, and on the way in that name becomes a scope
 * set again.
 */
package com.ibm.servicestation.taddm.requests;

import com.collation.discover.manager.DiscoveryAccessEntry;
import com.ibm.servicestation.model.AccessEntry;
import com.ibm.servicestation.taddm.TaddmConnection;
import com.ibm.servicestation.taddm.utils.ResultsDocHelper;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

public abstract class AccessEntryRequest extends CollationRequest {

	static final String COPYRIGHT = "Example Corp Confidential\n" + "Technical Support Appliance Version 2 Release 11 Modification 0\n"
			+ "(C) Copyright Example Corp. 2011, 2022";

	// Separates the auth class name from the entry name inside a pid
	private static final char SEP = '-';

	protected final String PROPERTY_SCOPENAME = "scopename"; //$NON-NLS-1$

	protected AccessEntry entry_;
	protected String pid_;

	public AccessEntryRequest(TaddmConnection connection) {
		super(connection);
	}

	public AccessEntry getAccessEntry() {
		return entry_;
	}

	public String getPid() {
		return pid_;
	}

	/**
	 * Splits at the first dash only, so a decoded "Foo-my-cred" gives ["Foo", "my-cred"]. Decoded
	 * text with no dash makes substring fail and yields an empty array, which callers detect by
	 * its length.
	 */
	protected static String[] fromPid(String pid) {
		byte[] bytes = Base64.getDecoder().decode(pid);
		pid = new String(bytes, StandardCharsets.UTF_8);
		try {
			int p = pid.indexOf(SEP);
			return new String[] { pid.substring(0, p), pid.substring(p + 1) };
		} catch (Exception e) {
			return new String[] {};
		}
	}

	protected static String toPid(String cn, String name) {
		String pid = cn + SEP + name;
		return Base64.getEncoder().encodeToString(pid.getBytes(StandardCharsets.UTF_8));
	}

	public void setAccessEntry(AccessEntry entry) {
		entry_ = entry;
	}

	public void setPid(String pid) {
		pid_ = pid;
	}

	public void setPid(String className, String credentialName) {
		pid_ = toPid(className, credentialName);
	}

	protected DiscoveryAccessEntry update(DiscoveryAccessEntry dae, AccessEntry bean) {
		final Map<String, Object> props = bean.getProperties();
		if (props != null) {
			for (Map.Entry<String, Object> prop : props.entrySet()) {
				String key = prop.getKey();
				Object value = prop.getValue();
				if ("name".equals(key)) { //$NON-NLS-1$
					// The entry keeps its own name
					dae.setProperty(key, dae.getName());
				} else {
					dae.setProperty(key, value);
				}
			}
		}
		// Set after the loop, so it overrides any scopename value copied from the bean's
		// properties.
		dae.setProperty(PROPERTY_SCOPENAME, ResultsDocHelper.getScopeSetName(getConnection(), bean.getScopeRestriction()));
		return dae;
	}

	protected AccessEntry update(AccessEntry bean, DiscoveryAccessEntry dae) {
		final String name = dae.getName();
		final String cn = dae.getAuthClassName();
		bean.setName(name);
		bean.setAuthClassName(cn);
		// Rebuilds the pid from the server's values, so fromPid on it gives back exactly this
		// class name and name.
		bean.setPid(toPid(cn, name));
		final Map<String, ?> props = dae.getProperties();
		if (props != null) {
			for (Map.Entry<String, ?> prop : props.entrySet()) {
				String key = prop.getKey();
				Object value = prop.getValue();
				if (PROPERTY_SCOPENAME.equals(key)) {
					bean.setScopeRestriction(ResultsDocHelper.getScopeSetByName(getConnection(), (String) value));
				}else{
					bean.setProperty(key,value);				
				}
			}
		}
		return bean;
	}

}
