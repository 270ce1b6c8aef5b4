/*
 * Runs database statistics maintenance as a background job. run creates a DBMaintenance, calls
 * doRunStats, and writes a success or failure entry to the audit log.
 */
package com.ibm.servicestation.taddm.utils;

import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.jobs.AbstractJob;
import com.ibm.servicestation.logging.Log;

import java.lang.invoke.MethodHandles;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class RunstatsDBJob extends AbstractJob {
   private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

   public RunstatsDBJob(String name) {
      super(name);
   }
    
   @Override
   protected IStatus run(IProgressMonitor monitor) {
      logger.debug("run()");
      
      try {
		DBMaintenance dm = new DBMaintenance();
		dm.doRunStats();
      } catch (Exception e) {
        // Any exception from the maintenance step is caught here and recorded with the exception
        // as the message argument, so no exception leaves run.
        AuditLog.instance().log(IStatus.ERROR, "labelAuditDbRunstatsFailed", new Object[] { e });
        return Status.OK_STATUS;  
      }
      
      // Reached only when doRunStats returned normally.
      AuditLog.instance().log(IStatus.OK, "labelAuditDbRunstatsSuccess", new Object[0]);       
      return Status.OK_STATUS;
   }     
}
