package com.ibm.servicestation.model;

/**
 * A scope element holding a range of IP addresses, from start to end.
 */
public class IpRangeScope extends ScopeElement {

	private static final long serialVersionUID = 1L;

	private String start;
	private String end;

	public String getStart() {
		return start;
	}

	public void setStart(String start) {
		this.start = start;
	}

	public String getEnd() {
		return end;
	}

	public void setEnd(String end) {
		this.end = end;
	}

	@Override
	public String toExternalForm() {
		return start + "-" + end;
	}
}
