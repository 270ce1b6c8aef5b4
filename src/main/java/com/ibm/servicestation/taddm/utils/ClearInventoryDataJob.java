/*
 * Runs a background job that clears inventory data in three steps. It deletes the configured list
 * of common data model object types through the model API, resets the database migration status by
 * running migration.sh -e as taddmusr, then deletes the regular files in the inventory cleanup
 * archive directory. The result is returned as an IStatus, and an audit record is written on
 * success or when an unexpected exception escapes. Static helpers start, stop and poll the server
 * through its control script, run as taddmusr. They share no state with the job and decide by
 * parsing the status text that the script prints.
 */
package com.ibm.servicestation.taddm.utils;

import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.audit.AuditLogRecord;
import com.ibm.servicestation.jobs.AbstractJob;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.taddm.Activator;
import com.ibm.servicestation.taddm.ITaddmConstants;
import com.ibm.servicestation.taddm.Messages;
import com.ibm.servicestation.taddm.model.TaddmModelApi;
import com.ibm.servicestation.utils.Locations;
import com.ibm.servicestation.utils.NativeCommand;
import com.ibm.servicestation.utils.Progress;

import java.io.File;
import java.lang.invoke.MethodHandles;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.InvalidSyntaxException;

public class ClearInventoryDataJob extends AbstractJob {
	static final String COPYRIGHT = "IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright IBM Corp. 2011, 2022"; //$NON-NLS-1$
	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	public final static String TADDM_USER = "taddmusr"; //$NON-NLS-1$
	public final static String TADDM_ADMIN_USER = "administrator"; //$NON-NLS-1$
	public final static String NEWLINE = "\n";

	/**
	 * Model API given at construction; when it is null, run reports an error status and does no
	 * cleanup.
	 */
	private TaddmModelApi api_;

	public ClearInventoryDataJob(TaddmModelApi api, String name) {
		super(name);
		setFamily(api);
		api_ = api;
	}

	/**
	 * Ends in one of three statuses: cancel when OperationCanceledException escapes, error when
	 * the api is null or any other exception escapes, otherwise OK. Only the exception path writes
	 * a failure audit record, and only an OK result writes the success record.
	 */
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		AuditLogRecord rec = null;
		AuditLogRecord child = null;

		File icaDir = null;
		IProgressMonitor progress = Progress.monitorFor(monitor);
		progress.beginTask(getName(), IProgressMonitor.UNKNOWN);

		// Indicate if job was successful
		IStatus status = Status.OK_STATUS;

		try {

			// Cancellation is checked here before any work starts; any later check can only come
			// from calls that receive progress.
			Progress.checkCanceled(progress);

			if (api_ == null) {
				// Problem with model api, can't do anything
				status = new Status(Status.ERROR, "com.ibm.servicestation.taddm", Messages.no_model_api_found); //$NON-NLS-1$
			} else {
				cleanTaddm(api_, progress);
				logger.debug("Attempt to reset the DB migration status...");
				// A failed migration reset is only logged and leaves status OK, so the archives
				// are still deleted and success is audited.
				if (!resetMigrationStatus()) {
					logger.warn("DB migration reset: operation failed. However, job will proceed.");
					// don't break execution
				} else {
					logger.debug("DB migration reset: operation succeeded. Job will proceed.");
				}
				
				
				// Delete the previously created Inventory Cleanup Archives (ICA's)
				logger.debug("Deleting the Inventory Cleanup Archives...");
				icaDir = Locations.getInventoryCleanupArchiveDir();
				// Only regular files directly inside the directory are deleted; subdirectories and
				// the directory itself stay, and a null or missing directory is skipped.
				if (icaDir != null && icaDir.exists() && icaDir.isDirectory()) {
					File[] icas = icaDir.listFiles();
					for (File ica : icas) {
						if (ica.isFile()) {
							ica.delete();
						}
					}
				}
				logger.debug("...the Inventory Cleanup Archives have been successfully deleted.");
			}

		} catch (OperationCanceledException e) {
			// may have come from invocation of: Progress.checkCanceled
			logger.debug("Job got cancelled");
			status = Status.CANCEL_STATUS;
		} catch (Exception e) {
			rec = new AuditLogRecord(Status.ERROR, "labelAuditDbRecreateFailed"); //$NON-NLS-1$
			// The child record carries the exception message as both of its text arguments, under
			// the failure label set on the parent.
			child = new AuditLogRecord(Status.ERROR, e.getMessage(), e.getMessage());
			rec.addChild(child);
			AuditLog.instance().log(rec);
			logger.warn("Job will finish now as an unexpected error occurred.", e); //$NON-NLS-1$
			status = new Status(Status.ERROR, "com.ibm.servicestation.taddm", e.getMessage(), e); //$NON-NLS-1$
		}

		//
		// finish job execution
		//

		if (status.isOK()) {
			AuditLog.instance().log(IStatus.OK, "labelAuditDbRecreateSuccess"); //$NON-NLS-1$
			logger.debug("Job successfully finished."); //$NON-NLS-1$
		}

		return status;
	}

	/**
	 * Reads the comma-separated list of object types from the API and passes it to
	 * deleteCDMObjects. Any Throwable while reading the list is only logged before returning, so
	 * run still goes on to the migration reset and can report OK.
	 */
	private void cleanTaddm(TaddmModelApi api, IProgressMonitor progress) throws InvalidSyntaxException {
		logger.debug("Start clean-up of TADDM Common Data Model objects.");
		String cdmObjectsToCleanup = null;

		try {
			cdmObjectsToCleanup = api.getClearInventoryDataObjects();
		}
		catch (Throwable t) {
			logger.error("Unable to clean TADDM - CDM objects property cannot be read", t);
			return;
		}
		if (cdmObjectsToCleanup != null) {
			logger.debug("Clear Inventory Data will process these objects: " + cdmObjectsToCleanup);
			// Remove white space and CR's from cdm Objects
			cdmObjectsToCleanup = cdmObjectsToCleanup.replaceAll("\\s+", "");
			String[] cdmObjects = cdmObjectsToCleanup.split(",");
			api.deleteCDMObjects(cdmObjects, progress);
		}
		else {
			logger.warn("Unable to clean TADDM - object list property was empty");
		}
	}

	/**
	 * Runs control start and, when wait is true, polls getTADDMstatus until it reports Running,
	 * Failed or Unknown or the iteration cap is hit. A failed start command is logged and polling
	 * still goes ahead. With wait false no poll runs, so the exit code of the start command does
	 * not change the result.
	 */
	protected static boolean startTADDM(boolean wait) {
		int TADDMstate = ITaddmConstants.TADDM_STATE_UNKNOWN;
		logger.debug("startTADDM()"); //$NON-NLS-1$
		String cmd = "sudo -u taddmusr " + Activator.getTaddmBinDirPath() + File.separator + "control start"; //$NON-NLS-1$ //$NON-NLS-2$
		NativeCommand nativeCommand = new NativeCommand();
		int rc = nativeCommand.exec(cmd);
		if (rc == 0) {
			logger.debug("startTADDM: control start successful: " + wait); //$NON-NLS-1$
		} else {
			logger.error("startTADDM: control start failed: " + //$NON-NLS-1$
					nativeCommand.getCommandOutput());
		}

		if (wait) {
			// check for completion every 10 minutes for max 10 hours
			boolean keepgoing = true;
			// The loop sleeps only when another poll will follow. That allows at most 59 waits of
			// 600000 ms, about 9 hours 50 minutes, before the 60th poll ends the loop.
			int MAX_ITERATIONS = 60; // 60 == 10 hours if ITERATION_WAITTIME == 600000
			int ITERATION_WAITTIME = 600000;
			int iteration = 0;
			do {
				iteration++;
				String status = getTADDMstatus();
				if (status.equalsIgnoreCase("Running")) { //$NON-NLS-1$
					TADDMstate = ITaddmConstants.TADDM_STATE_RUNNING;
					keepgoing = false;
				} else if (status.equalsIgnoreCase("Failed")) { //$NON-NLS-1$
					TADDMstate = ITaddmConstants.TADDM_STATE_FAILED;
					keepgoing = false;
				} else if (status.equalsIgnoreCase("Unknown")) { //$NON-NLS-1$
					keepgoing = false;
				} else {
					// Any other status, such as Stopped or Starting, keeps polling; Unknown above
					// ends it without setting a state, leaving TADDMstate at its initial value.
					keepgoing = true;
				}
				if (iteration >= MAX_ITERATIONS) {
					logger.debug("startTADDM: Max iterations reached. Exiting...."); //$NON-NLS-1$
					keepgoing = false;
				}
				if (keepgoing) {
					try {
						logger.debug("startTADDM: Waiting 10 minutes. Iteration: " + iteration);//$NON-NLS-1$ 
						Thread.sleep(ITERATION_WAITTIME);
					} catch (InterruptedException e) {
						// do nothing
					}
				}
			} while (keepgoing);
		}
		logger.debug("startTADDM: TADDM started - " + TADDMstate);
		return TADDMstate == ITaddmConstants.TADDM_STATE_RUNNING;
	}

	/**
	 * Returns false when control stop exits non-zero, or when 60 polls pass without Stopped,
	 * Failed or Unknown. Failed and Unknown still end the wait and return true. A successful
	 * command is always followed by a fixed 30 s pause, even when wait is false.
	 */
	protected static boolean stopTADDM(boolean wait) {
		logger.debug("stopTADDM()"); //$NON-NLS-1$
		String cmd = "sudo -u taddmusr " + Activator.getTaddmBinDirPath() + File.separator + "control stop"; //$NON-NLS-1$ //$NON-NLS-2$
		NativeCommand nativeCommand = new NativeCommand();
		int rc = nativeCommand.exec(cmd);
		if (rc == 0) {
			logger.debug("stopTADDM: control stop successful: " + wait); //$NON-NLS-1$
			
			// Wait 30 seconds before continuing so that the TADDM processes
			// have stopped completely.
			try {
				Thread.sleep(30000);
			} catch (InterruptedException e) {
				// do nothing
			}
			
			if (wait) {
				// check for completion every 10 seconds for max 10 minutes
				boolean keepgoing = true;
				// With 10 s between polls and no pause after the 60th, the wait after the initial
				// 30 s is at most 59 × 10 s = 590 s.
				int MAX_ITERATIONS = 60;
				int iteration = 0;
				do {
					iteration++;
					String status = getTADDMstatus();
					if (status.equalsIgnoreCase("Stopped")) { //$NON-NLS-1$
						keepgoing = false;
					} else if (status.equalsIgnoreCase("Failed")) { //$NON-NLS-1$
						keepgoing = false;
					} else if (status.equalsIgnoreCase("Unknown")) { //$NON-NLS-1$
						keepgoing = false;
					} else {
						keepgoing = true;
					}
					if (iteration >= MAX_ITERATIONS) {
						logger.debug("stopTADDM: Max iterations reached. Exiting...."); //$NON-NLS-1$
						keepgoing = false;
						return false;
					}
					if (keepgoing) {
						try {
							logger.debug("stopTADDM: Waiting 10 seconds. Iteration: " + iteration); //$NON-NLS-1$
							Thread.sleep(10000);
						} catch (InterruptedException e) {
							// do nothing
						}
					}
				} while (keepgoing);
			}
			logger.debug("stopTADDM: TADDM stoped"); //$NON-NLS-1$
			return true;
		}
		logger.error("stopTADDM: control stop failed" + //$NON-NLS-1$
				nativeCommand.getCommandOutput());
		return false;
	}

	// status as Unknown, Running, Stopped, Failed
	protected static String getTADDMstatus() {
		logger.debug("getTADDMstatus()"); //$NON-NLS-1$
		String cmd = "sudo -u taddmusr " + Activator.getTaddmBinDirPath() + File.separator + "control status"; //$NON-NLS-1$ //$NON-NLS-2$
		NativeCommand nativeCommand = new NativeCommand();
		// The exit code is not used; only the output decides the status, and output without a
		// TADDM: line yields Unknown.
		nativeCommand.exec(cmd);
		String output = nativeCommand.getCommandOutput();
		String[] outputLines = output.split(NEWLINE);
		String status = "Unknown"; //$NON-NLS-1$ no status line found
		// Every line starting with TADDM: is examined and the last one wins. Its status is the
		// second token only when the line has exactly two, so "TADDM: Running" gives Running while
		// "TADDM: not running" has three tokens and gives Unknown.
		for (int i = 0; i < outputLines.length; i++) {
			String currentLine = outputLines[i].trim();
			if (currentLine.startsWith("TADDM:")) { //$NON-NLS-1$
				// the status is the second whitespace separated token of the line
				String[] splitLine = currentLine.split("\\s+"); //$NON-NLS-1$
				if (splitLine.length == 2) {
					status = splitLine[1].trim();
				} else {
					status = "Unknown"; //$NON-NLS-1$
				}
			}
		}
		logger.debug("getTADDMstatus: " + status); //$NON-NLS-1$
		return status;
	}

	/**
	 * Runs migration.sh -e as taddmusr and treats exit code 0 as success. Otherwise it logs the
	 * command output and returns false, which run only logs as a warning.
	 */
	private boolean resetMigrationStatus() {
		logger.debug("resetMigrationStatus()"); //$NON-NLS-1$

		String cmd = "sudo -u taddmusr " + Activator.getTaddmBinDirPath() + File.separator + "migration.sh -e"; //$NON-NLS-1$ //$NON-NLS-2$
		logger.debug("Migration command: " + cmd); //$NON-NLS-1$
		NativeCommand nativeCommand = new NativeCommand();
		int rc = nativeCommand.exec(cmd);

		if (rc == 0) {
			logger.debug("migration.sh success!"); //$NON-NLS-1$

			return true;
		}
		
		logger.error("migration.sh failed! " + nativeCommand.getCommandOutput()); //$NON-NLS-1$

		return false;
	}
}
