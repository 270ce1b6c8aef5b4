package com.ibm.servicestation.taddm.requests;

import com.ibm.servicestation.taddm.TaddmConnection;
import com.ibm.servicestation.taddm.TaddmRestConnection;
import com.ibm.servicestation.taddm.utils.ResultsDocHelper;
import com.ibm.servicestation.utils.Memento;
import com.ibm.servicestation.utils.XMLMemento;

import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

/**
 * Creates, gets, deletes or counts example objects: computer systems whose signature, or business
 * systems whose name, starts with "RestExample". The result is the server's answer (GET) or a
 * short text.
 */
public class ExampleRequest extends CollationRequest {

	/** What the request does with the example objects. */
	public enum Operation {
		CREATE, GET, DELETE, COUNT
	}

	/** The kind of example object, with its model class and the attribute carrying the prefix. */
	public enum Type {
		COMPUTER_SYSTEM("ComputerSystem", "signature"), BUSINESS_SYSTEM("BusinessSystem", "name");

		private final String className;
		private final String attribute;

		private Type(String className, String attribute) {
			this.className = className;
			this.attribute = attribute;
		}
	}

	private static final String EXAMPLE_PREFIX = "RestExample";

	private Operation operation_ = Operation.GET;
	private Type type_ = Type.COMPUTER_SYSTEM;
	/** Objects to create or delete; not set (0) creates one and deletes all. */
	private int count_;
	private String result_;

	public ExampleRequest(TaddmConnection connection) {
		super(connection);
	}

	@Override
	protected IStatus doRun(IProgressMonitor monitor) throws Exception {
		final TaddmRestConnection rc = getConnection().getRestApi();
		switch (operation_) {
		case CREATE:
			result_ = create(rc);
			break;
		case GET:
			final Map<String, Object> params = getParams();
			params.put(QUERY, query("*"));
			result_ = rc.get(MQL_QUERY_URI, params);
			break;
		case DELETE:
			result_ = delete(rc);
			break;
		case COUNT:
			// Counts through the CMDB API by guid, rather than over REST.
			result_ = String.valueOf(getConnection().getCmdbApi().findCount(query(GUID), null));
			break;
		}
		return Status.OK_STATUS;
	}

	/** The MQL query selecting the example objects of the type. */
	private String query(String select) {
		// E.g. for COMPUTER_SYSTEM: select * from ComputerSystem where signature starts-with
		// 'RestExample'.
		return "select " + select + " from " + type_.className + " where " + type_.attribute + " starts-with '"
				+ EXAMPLE_PREFIX + "'";
	}

	private String create(TaddmRestConnection rc) throws Exception {
		// A count of 0 or less creates one object.
		final int n = count_ > 0 ? count_ : 1;
		final long stamp = System.currentTimeMillis();
		for (int i = 0; i < n; i++) {
			// All labels share one timestamp and differ by index, e.g. "RestExample
			// 1500000000000.0" and then ".1", so every created object matches the query.
			final String label = EXAMPLE_PREFIX + " " + stamp + "." + i;
			final XMLMemento doc = ResultsDocHelper.createDoc();
			if (type_ == Type.COMPUTER_SYSTEM) {
				ResultsDocHelper.putComputerSystem(doc, label, "Computer System Example " + i, 1);
			} else {
				final Memento bs = doc.createChild(type_.className);
				bs.setInt(ARRAY, 1);
				bs.setString(XSI_TYPE, "coll:com.collation.platform.model.topology.app.BusinessSystem");
				bs.setString(GUID, "bs1");
				bs.createChild(NAME, label);
				bs.createChild(DISPLAY_NAME, label);
			}
			rc.put(MODEL_OBJECT_URI, null, doc);
		}
		return NLS.bind("{0} {1} created", n, type_.className);
	}

	private String delete(TaddmRestConnection rc) throws Exception {
		final Map<String, Object> params = getParams();
		params.put(QUERY, query(GUID));
		// With no count set, the fetch size is the largest int, so all matches are asked for in
		// one query.
		params.put(FETCH_SIZE, count_ > 0 ? count_ : Integer.MAX_VALUE);
		final XMLMemento doc = rc.getDoc(MQL_QUERY_URI, params);
		int n = 0;
		if (doc != null) {
			for (final Memento object : doc.getChildren()) {
				final String guid = object.getString(GUID, null);
				// Children without a guid are skipped and not counted.
				if (guid != null) {
					// One delete call per object; a failure ends the loop, and the objects already
					// deleted stay deleted.
					rc.delete(NLS.bind(MODEL_OBJECT_BY_GUID_URI, guid), null, null);
					n++;
				}
			}
		}
		return NLS.bind("{0} {1} deleted", n, type_.className);
	}

	/** The server's answer to GET, or a short text for the other operations. */
	public String getResult() {
		return result_;
	}

	@Override
	protected void prepare() {
		// result_ stays null when the operation throws.
		result_ = null;
	}

	public void setCount(int count) {
		count_ = count;
	}

	public void setOperation(Operation operation) {
		operation_ = operation;
	}

	public void setType(Type type) {
		type_ = type;
	}
}
