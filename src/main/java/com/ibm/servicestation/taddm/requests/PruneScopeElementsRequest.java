/*
 * Deletes every scope element of one scope set, running one DeleteScopeElementRequest per element.
 * doRun loads the set at depth 3 to get its elements, runs each delete in turn, logs failures and
 * carries on, and reports OK once the set has been found. setScopesetPid must be called first.
 */
package com.ibm.servicestation.taddm.requests;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.ModelApiException;
import com.ibm.servicestation.model.ScopeElement;
import com.ibm.servicestation.model.ScopeSet;
import com.ibm.servicestation.taddm.Messages;
import com.ibm.servicestation.taddm.TaddmConnection;
import com.ibm.servicestation.taddm.utils.ResultsDocHelper;

import java.lang.invoke.MethodHandles;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

@SuppressWarnings("nls")
public class PruneScopeElementsRequest extends ScopesRequest {
	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
	
	private String scopesetPid_;

	public PruneScopeElementsRequest(TaddmConnection connection) {
		super(connection);
	}

	@Override
	protected IStatus doRun(IProgressMonitor monitor) throws Exception {
		TaddmConnection c = getConnection();

		// An unknown pid ends the run with ModelApiException code 18 before anything is deleted.
		ScopeSet set = ResultsDocHelper.getScopeSetByPid(c, scopesetPid_, 3);
		if (set == null) {
			throw new ModelApiException(18,
					Messages.scope_set_unknown);
		}

		IStatus status = null;
		DeleteScopeElementRequest request = null;
		int deleteCount = 0;
		// A set with no element list deletes nothing and logs a count of 0.
		if ( set.getScopeElements() != null){
			for( ScopeElement element : set.getScopeElements()){
				try {
					request = new DeleteScopeElementRequest(getConnection());

					request.setPid(element.getPid());

					// Runs the delete in this thread with no progress monitor.
					status = request.run(null);

					// Counted once run returns, even when the status code is non-zero, so with
					// five elements where one throws and one returns code 1 the log says 4.
					deleteCount ++;

					if (status != null && status.getCode() != 0 ){
						logger.warn("Not able to delete scope[" +element.getName()+"] pid["+element.getPid()+"] reason [" + status.getMessage()+"]");
					}
					
				}catch (Exception e){
					logger.warn("Not able to delete scope[" +element.getName()+"] pid["+element.getPid()+"]", e);
				}
			}
		}
		

		logger.debug("Deleted " + deleteCount +" Scopes elements from Scope Set :" + set.getName());

		return Status.OK_STATUS;
	}

	public String getScopesetPid(){
		return scopesetPid_;
	}

	public void setScopesetPid(String scopesetPid){
		scopesetPid_ = scopesetPid;
	}

}
