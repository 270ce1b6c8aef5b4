/*
 * Holds one GUI entry with an id, an icon and an ordered list of MQL query strings. Queries are
 * appended one at a time and read back only through an unmodifiable view.
 */
package com.ibm.servicestation.taddm.datasets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GuiItem {

	final static String COPYRIGHT = "Example Corp Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	private String icon;
	private String id;
	private List<String> queries = new ArrayList<String>();


	public void addMql_query(String query) {
		queries.add(query);
	}

	public String getIcon() {
		return icon;
	}

	public String getId() {
		return id;
	}

	/**
	 * The view is not a copy, so queries added later show up in it. Callers cannot add through it.
	 */
	public List<String> getMqlQueries() {
		return Collections.unmodifiableList(queries);
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public String toString() {
		return String.format("GuiItem [id=%s]", id);
	}
}
