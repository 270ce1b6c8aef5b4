package com.ibm.servicestation.model;

import java.io.Serializable;

/**
 * Optional limits for a result list: fetch size, depth and position; a value left null is not
 * set.
 */
public class ResultsProperties implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * These are Integer rather than int, so that null can mean not set; the is... methods test for
	 * it.
	 */
	private Integer fetchSize;
	private Integer depth;
	private Integer position;

	public Integer getFetchSize() {
		return fetchSize;
	}

	public void setFetchSize(Integer fetchSize) {
		this.fetchSize = fetchSize;
	}

	/** True if a fetch size is set. */
	public boolean isFetchSize() {
		return fetchSize != null;
	}

	public Integer getDepth() {
		return depth;
	}

	public void setDepth(Integer depth) {
		this.depth = depth;
	}

	/** True if a depth is set. */
	public boolean isDepth() {
		return depth != null;
	}

	public Integer getPosition() {
		return position;
	}

	public void setPosition(Integer position) {
		this.position = position;
	}

	/** True if a position is set. */
	public boolean isPosition() {
		return position != null;
	}
}
