// Stand-in replacement of the discovery server's client library class com.collation.proxy.api.client.DataResultSet,
// written from its callers.
package com.collation.proxy.api.client;

import com.collation.platform.model.ModelObject;

import java.util.ArrayList;
import java.util.List;

/** The rows of a query, read one at a time; each row is one model object. */
public class DataResultSet {

	private final List<ModelObject> rows_;
	private int row_ = -1;
	private boolean closed_;

	public DataResultSet(List<ModelObject> rows) {
		rows_ = new ArrayList<ModelObject>(rows);
	}

	/** Moves to the next row; false when there is none. */
	public boolean next() throws ApiException {
		checkOpen();
		if (row_ < rows_.size()) {
			row_++;
		}
		return row_ < rows_.size();
	}

	/** The model object of the current row; depth is how deep its related objects are wanted (at most what the query fetched). */
	public ModelObject getModelObject(int depth) throws ApiException {
		checkOpen();
		if (row_ < 0 || row_ >= rows_.size()) {
			throw new ApiException("No current row");
		}
		return rows_.get(row_);
	}

	public void close() throws ApiException {
		closed_ = true;
	}

	private void checkOpen() throws ApiException {
		if (closed_) {
			throw new ApiException("Result set closed");
		}
	}
}
