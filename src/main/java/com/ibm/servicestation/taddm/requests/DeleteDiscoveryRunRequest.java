/*
 * Deletes a discovery run by pid through the REST model endpoint and, when asked, that run's
 * sensor logs too. The run is read first with the request's result parameters. This read checks
 * the run's status and gets the run id that is passed to the log deletion.
 */
package com.ibm.servicestation.taddm.requests;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.DiscoveryRun;
import com.ibm.servicestation.model.ModelApiException;
import com.ibm.servicestation.taddm.TaddmConnection;
import com.ibm.servicestation.taddm.TaddmRestConnection;
import com.ibm.servicestation.taddm.utils.ResultsDocHelper;
import com.ibm.servicestation.taddm.utils.SensorLogHelper;
import com.ibm.servicestation.utils.XMLMemento;

import java.lang.invoke.MethodHandles;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

public class DeleteDiscoveryRunRequest extends CollationRequest {
	
	static final String COPYRIGHT = "Example Corp Confidential\n" + 
			"Technical Support Appliance Version 2 Release 11 Modification 0\n" + 
			"(C) Copyright Example Corp. 2011, 2022";
	
	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	private String pid_;
	private boolean includeLogs_;

	public DeleteDiscoveryRunRequest(TaddmConnection connection) {
		super(connection);
	}

	@Override
	protected IStatus doRun(IProgressMonitor monitor) throws Exception {
		TaddmConnection c = getConnection();
		TaddmRestConnection rc = c.getRestApi();
		// Stays null when the object cannot be read or is not a run. In that case the delete still
		// goes ahead, but no logs are removed.
		String runId = null;
		final XMLMemento memento = rc.getDoc(NLS.bind("/rest/model/ModelObject/{0}",pid_), getParams()); //$NON-NLS-1$
		if (memento != null) {
			// Only a run in status 2 may be deleted
			final DiscoveryRun result = ResultsDocHelper.getDiscoveryRun(memento.getChild("ModelObject")); //$NON-NLS-1$
			if (result != null) {
				if (result.getStatus() != 2) {
					// Thrown before anything is deleted, so a run in any other status is left
					// untouched, logs included.
					throw new ModelApiException(19);
				}
				runId = result.getRunId();
			}
		}
		rc.delete(NLS.bind("/rest/model/ModelObject/{0}",pid_),null,null); //$NON-NLS-1$
		// Logs are removed only after the model object delete has returned, and only when a run id
		// is known.
		if (includeLogs_ && runId != null) {
			logger.debug("Deleting sensor logs for: "+runId); //$NON-NLS-1$
			SensorLogHelper.getDeleteLogs(runId);
		}
		return Status.OK_STATUS;
	}
	
	public void setPid(String pid) {
		pid_ = pid;
	}
	
	public void setIncludeLogs(boolean includeLogs) {
		includeLogs_ = includeLogs;
	}
}
