/*
 * Base of all requests against the discovery server: callers configure a request with setters,
 * then call run. Run times the work, calls prepare and then the subclass's doRun, and records the
 * returned status. Every failure leaves run as a ModelApiException, with other throwables wrapped
 * under the general error code. getParams merges the request's depth, fetch size and position with
 * any ResultsProperties into a parameter map that a subclass can pass to a REST read.
 */
package com.ibm.servicestation.taddm.requests;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.IModelApiConstants;
import com.ibm.servicestation.model.ModelApiException;
import com.ibm.servicestation.model.ResultsProperties;
import com.ibm.servicestation.taddm.ITaddmConstants;
import com.ibm.servicestation.taddm.Messages;
import com.ibm.servicestation.taddm.TaddmConnection;
import com.ibm.servicestation.utils.Profile;
import com.ibm.servicestation.utils.Progress;

import java.lang.invoke.MethodHandles;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

public abstract class CollationRequest implements ITaddmConstants, IModelApiConstants {
	static final String COPYRIGHT = "Example Corp Confidential\n" + "Technical Support Appliance Version 2 Release 11 Modification 0\n"
			+ "(C) Copyright Example Corp. 2011, 2022";

	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	private TaddmConnection connection_;
	/**
	 * Depth, fetch size and position all start at 1, and these values are used wherever no
	 * ResultsProperties value overrides them.
	 */
	private int depth_ = 1;
	private int fetchSize_ = 1;
	private int position_ = 1;
	private Profile profile_;
	private ResultsProperties properties_;
	private IStatus status_;

	public CollationRequest(TaddmConnection connection) {
		connection_ = connection;
	}

	protected abstract IStatus doRun(IProgressMonitor monitor) throws Exception;

	public TaddmConnection getConnection() {
		return connection_;
	}

	public int getDepth() {
		return depth_;
	}

	public int getFetchSize() {
		return fetchSize_;
	}

	// Returns results parameters that should be used when communicating with TADDM
	// Reconciles the ResultsProperties (if any) with the values of the request

	public Map<String, Object> getParams() {
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("fetchSize", getFetchSize()); //$NON-NLS-1$
		params.put("depth", getDepth()); //$NON-NLS-1$
		params.put("position", getPosition()); //$NON-NLS-1$
		final ResultsProperties props = getResultsProperties();
		if (props != null) {
			// Each value is overridden only when its flag is set. With a fetch size of 1 here and
			// properties flagging a fetch size of 50, the map gets 50, while depth and position
			// keep the request's values.
			if (props.isFetchSize()) {
				params.put("fetchSize", props.getFetchSize()); //$NON-NLS-1$
			}
			if (props.isDepth()) {
				params.put("depth", props.getDepth()); //$NON-NLS-1$
			}
			if (props.isPosition()) {
				params.put("position", props.getPosition()); //$NON-NLS-1$
			}
		}
		return params;
	}

	public int getPosition() {
		return position_;
	}

	public Profile getProfile() {
		return profile_;
	}

	public ResultsProperties getResultsProperties() {
		return properties_;
	}

	/**
	 * Get the status of the request
	 * 
	 * @return status The status of the completed request
	 */
	public IStatus getStatus() {
		// Null before the first run and after a run that threw, because run clears it on entry and
		// sets it only when doRun returns.
		if (status_ == null) {
			return new Status(IStatus.WARNING, "com.ibm.servicestation.taddm", "Status unknown"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return status_;
	}

	/**
	 * The stub does nothing by default.
	 */
	protected void prepare() {
	}

	/**
	 * Make the CMDB Request
	 * 
	 * Any failure other than a ModelApiException is wrapped in a ModelApiException.
	 * 
	 * @return the status of the request, OK if the request gave none.
	 */
	public final IStatus run(IProgressMonitor monitor) throws ModelApiException {
		// Reset first, so getStatus never reports the outcome of a previous run.
		status_ = null;
		IProgressMonitor progress = Progress.monitorFor(monitor);
		profile_ = new Profile();
		try {
			profile_.open();
			prepare();
			// doRun gets a SubMonitor of 5000 ticks. Prepare runs inside the try, so its failures
			// are wrapped as well.
			status_ = doRun((SubMonitor.convert(progress, 5000)));
		} catch (ModelApiException e) {
			throw e;
		} catch (Throwable e) {
			throw new ModelApiException(ERROR_GENERAL, e);
		} finally {
			// The profile is closed and traced, and the monitor finished, whether doRun succeeded
			// or threw.
			profile_.close();
			if (logger.isTraceEnabled()) {
				logger.trace(NLS.bind(Messages.colreq_profile, getClass().getSimpleName(), profile_));
			}
			progress.done();
		}
		if (status_ == null) {
			status_ = Status.OK_STATUS;
		}
		return status_;
	}

	public void setConnection(TaddmConnection source) {
		connection_ = source;
	}

	public void setDepth(int depth) {
		depth_ = depth;
	}

	public void setFetchSize(int fetchSize) {
		fetchSize_ = fetchSize;
	}

	public void setPosition(int position) {
		position_ = position;
	}

	public void setResultsProperties(ResultsProperties props) {
		properties_ = props;
	}

}
