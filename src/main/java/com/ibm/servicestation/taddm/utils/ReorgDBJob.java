/*
 * Runs a database reorganization as a background job and records whether it succeeded in the audit
 * log rather than in the returned status.
 */
package com.ibm.servicestation.taddm.utils;

import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.jobs.AbstractJob;
import com.ibm.servicestation.logging.Log;

import java.lang.invoke.MethodHandles;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
Provides the eclipse job to reorganize the database.
 *
 */
public class ReorgDBJob extends AbstractJob
{
    static final String COPYRIGHT =
        "IBM Confidential\n" //$NON-NLS-1$
      + "Technical Support Appliance " //$NON-NLS-1$
      + "Version 2 Release 11 Modification 0\n"
      + "(C) Copyright IBM Corp. 2011, 2022"; //$NON-NLS-1$ //$NON-NLS-2$

    private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());


    /**
        Constructor.

        @param name the job name
     */
    public ReorgDBJob(String name)
    {
        super(name);
    }

    @Override
    protected IStatus run( IProgressMonitor monitor )
    {
        logger.debug("run()");
        // Any exception thrown while creating DBMaintenance or during the reorg is caught here and
        // written to the audit log, with the exception passed as the message argument.
        try {
            DBMaintenance dm = new DBMaintenance();
            dm.doReOrg();
        } catch (Exception e) {
            AuditLog.instance().log(IStatus.ERROR, "labelAuditDbReorgFailed", new Object[] {e}); //$NON-NLS-1$
            // Failure returns OK_STATUS just as success does, so only the audit entry tells the
            // two outcomes apart.
            return Status.OK_STATUS ;
        }
        AuditLog.instance().log(IStatus.OK, "labelAuditDbReorgSuccess", new Object[0]); //$NON-NLS-1$
        return Status.OK_STATUS;
    }
}
