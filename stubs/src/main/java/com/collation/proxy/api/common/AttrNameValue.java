// Stand-in replacement of the discovery server's client library class com.collation.proxy.api.common.AttrNameValue,
// written from its callers.
package com.collation.proxy.api.common;

import java.io.Serializable;

/** One extended attribute value: its name, value and category. */
public class AttrNameValue implements Serializable {

	private static final long serialVersionUID = 1L;

	public String name;
	public Object value;
	public String category;

	public AttrNameValue(String name, Object value, String category) {
		this.name = name;
		this.value = value;
		this.category = category;
	}

	@Override
	public String toString() {
		return category + ":" + name + "=" + value;
	}
}
