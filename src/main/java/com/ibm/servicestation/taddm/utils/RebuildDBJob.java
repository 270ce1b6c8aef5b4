package com.ibm.servicestation.taddm.utils;

import com.ibm.servicestation.audit.AuditLog;
import com.ibm.servicestation.audit.AuditLogRecord;
import com.ibm.servicestation.discovery.ScopeSetSshKeyManager;
import com.ibm.servicestation.jobs.AbstractJob;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.taddm.Activator;
import com.ibm.servicestation.taddm.ITaddmConstants;
import com.ibm.servicestation.utils.FileHelper;
import com.ibm.servicestation.utils.Locations;
import com.ibm.servicestation.utils.NativeCommand;
import com.ibm.servicestation.utils.TaddmCredentialProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.invoke.MethodHandles;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A job that drops and recreates the TADDM database. The order of steps is: optionally back up
 * credentials and scopes, stop TADDM, recreate the database with make_db2_db.sh run as db2inst1,
 * restart TADDM, reset migration status, optionally restore credentials and scopes, then delete
 * inventory cleanup archives.
 */
public class RebuildDBJob extends AbstractJob
{
    static final String COPYRIGHT = "IBM Confidential\n" +
                                        "Technical Support Appliance Version 2 Release 9 Modification 0\n" +
                                        "(C) Copyright IBM Corp. 2011, 2021";

    /**
     * Logger for this class.
     */
    private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    /**
     * Directory where everything is backed up.
     */
    private static final String BACKUP_DIRECTORY = "/home/taddmusr/dbtools";

    /**
     * File where credentials will be backed up.
     */
    private static final String CREDS_FILE = BACKUP_DIRECTORY + "/credentials.bin";

    /**
     * File where scopes will be backed up.
     */
    private static final String SCOPES_FILE = BACKUP_DIRECTORY + "/scopes.xml";

    /**
     * TADDM secure properties file.
     */
    private static final String PROPS_FILE = BACKUP_DIRECTORY + "/TADDMSec.properties";

    /**
     * Path of authconfig.sh.
     */
    private static final String AUTHCONFIG_SH = Activator.getTaddmBinDirPath()
                                                                 + File.separator
                                                                 + "authconfig.sh";

    /**
     * Path of datamover.sh.
     */
    private static final String DATAMOVER_SH = Activator.getTaddmBinDirPath()
                                                                 + File.separator
                                                                 + "datamover.sh";

    /**
     * Paths of the call_make_db2_db.sh file in the tsa and db2inst1
     * home directories.
     */
    private static final String CALL_MAKE_DB2_DB_SHELL_HOME_TSA = "/home/tsa/call_make_db2_db.sh";
    private static final String CALL_MAKE_DB2_DB_SHELL_HOME_DB2INST1 = "/home/db2inst1/call_make_db2_db.sh";

    /**
     * TADDM user.
     */
    public static final String TADDM_USER = "taddmusr";

    /**
     * TADDM administrator user.
     */
    public static final String TADDM_ADMIN_USER = "administrator";

    /**
     * Newline constant
     */
    public static final String NEWLINE = "\n";

    /**
     * Whether the credentials should be preserved.
     */
    private boolean preserveCredentials_;

    /**
     * The preserveCredentials flag decides whether credentials and scopes are backed up first and
     * restored afterwards. When it is false, scope set SSH keys are removed instead.
     */
    public RebuildDBJob(String name, boolean preserveCredentials)
    {
        super(name);
        preserveCredentials_ = preserveCredentials;
    }

    /**
     * Executes the RebuildDB job.
     *
     * @param monitor the IProgressMonitor to use.
     *
     * @return a status code
     */
    @Override
    protected IStatus run(IProgressMonitor monitor)
    {
        // The audit log record where the outcome of this operation
        // will be registered.
        AuditLogRecord rec = null;

        // Child audit log record specifying exact issue if job fails.
        AuditLogRecord child = null;

        // File object pointing to the Inventory Cleanup Archive directory.
        File icaDir = null;

        try {
            logger.debug("run() - Started - Preserve credentials: "
                            + preserveCredentials_ + ".");

            // Assume credentials backup initially failed.
            boolean credsSaved = false;

            // If 'Preserve credentials' is checked, we attempt to save
            // the credentials. We will later restore them.
            if (preserveCredentials_)
            {
                logger.debug("Attempting to create the credentials backup.");

                // The backup must be taken before the database is rebuilt and TADDM is stopped.
                // backupCredentials needs TADDM to report Running, because authconfig.sh and
                // datamover.sh talk to the live server.
                credsSaved = backupCredentials();
                if (!credsSaved)
                {
                    rec = new AuditLogRecord(IStatus.ERROR,
                                "labelAuditDbRecreateFailed", new Object[0]);

                    child = new AuditLogRecord(IStatus.ERROR,
                                "labelAuditDbRecreateSavecrederr", new Object[0]);
                    rec.addChild(child);

                    AuditLog.instance().log(rec);

                    logger.warn("Job will finish now as the credentials could not be saved.");

                    // Every early exit returns OK_STATUS, so callers can't detect failure from the
                    // job status. The outcome is recorded only in the audit log, as a failure
                    // record with a child record naming the step that failed.
                    return Status.OK_STATUS;
                }

                logger.debug("The credentials have been successfully saved. Job will proceed.");
            }

            // This runs before TADDM is stopped, while the old database is still in place.
            ExtendedAttributesUpdate.rebuildDatabase();

            logger.debug("Attempting to stop TADDM.");

            // Stop TADDM
            if (!stopTADDM(true))
            {
                rec = new AuditLogRecord(IStatus.ERROR,
                            "labelAuditDbRecreateFailed", new Object[0]);

                child = new AuditLogRecord(IStatus.ERROR,
                            "labelAuditDbRecreateStoptaddmerr", new Object[0]);
                rec.addChild(child);

                AuditLog.instance().log(rec);

                logger.warn("Job will finish now as TADDM could not be stopped.");

                return Status.OK_STATUS;
            }

            logger.debug("TADDM has been successfully stopped. Job will proceed.");

            // Sleep here to make sure TADDM is really stopped.
            long fiveMinutes = 5 * 60 * 1000L;
            try{
                logger.debug("Wait 5 minutes before creating the DB (this will ensure TADDM is really stopped and not using the DB)...");
                // The fixed five-minute pause gives TADDM time to release the database after it
                // reports Stopped. If the sleep is interrupted, the job still goes on to recreate
                // the database.
                Thread.sleep(fiveMinutes);
                logger.debug("...wait finished.");
            } catch (InterruptedException e) {
                logger.warn("Wait was interrupted.");
            }

            logger.debug("Attempting to recreate the database now.");

            // Recreate the database.
            if (!recreateDB())
            {
                // TADDM was stopped before the rebuild, so it is started again without waiting.
                // That way a failed rebuild doesn't leave the service down, and the restart result
                // does not change the outcome recorded here.
                startTADDM(false);
                rec = new AuditLogRecord(IStatus.ERROR,
                            "labelAuditDbRecreateFailed", new Object[0]);

                child = new AuditLogRecord(IStatus.ERROR,
                            "labelAuditDbRecreateCreatedberr", new Object[0]);
                rec.addChild(child);

                AuditLog.instance().log(rec);

                logger.warn("Job will finish now as the database recreation operation failed.");

                return Status.OK_STATUS;
            }

            logger.debug("The database was successfully recreated. Job will proceed.");

            // Remove the scope set SSH keys when credentials are not preserved.
            if (!preserveCredentials_)
            {
                // SSH keys are removed only when credentials are not being restored. Removal
                // happens after the new database exists and before TADDM comes back up.
                ScopeSetSshKeyManager.removeKeys();
            }

            logger.debug("Attempting to restart TADDM.");

            // Restart TADDM as soon as possible.
            if (!startTADDM(true))
            {
                rec = new AuditLogRecord(IStatus.ERROR,
                            "labelAuditDbRecreateFailed", new Object[0]);

                child = new AuditLogRecord(IStatus.ERROR,
                            "labelAuditDbRecreateStarttaddmerr", new Object[0]);
                rec.addChild(child);

                AuditLog.instance().log(rec);

                logger.warn("Job will finish now as TADDM could not be restarted.");

                return Status.OK_STATUS;
            }

            logger.debug("TADDM was successfully restarted. Job will proceed.");

            // Reset Migration status (since DB was re-created).
            logger.debug("Attempt to reset the DB migration status...");
            // A failed migration reset is only logged. It does not stop the job or change the
            // audit outcome.
            if (!resetMigrationStatus())
            {
                logger.warn("DB migration reset: operation failed. However, job will proceed.");
            }
            else
            {
                logger.debug("DB migration reset: operation succeeded. Job will proceed.");
            }

            // Credentials are restored only when the backup actually succeeded. The preserve flag
            // alone is not enough, since a failed backup has already ended the job above.
            if (credsSaved)
            {
                logger.debug("Attempting to restore credentials.");

                // Restore scopes and credentials.
                if (!restoreCredentials())
                {
                    rec = new AuditLogRecord(IStatus.WARNING,
                                "labelAuditDbRecreateFailed", new Object[0]);

                    child = new AuditLogRecord(IStatus.WARNING,
                                "labelAuditDbRecreateRestorecrederr", new Object[0]);
                    rec.addChild(child);

                    AuditLog.instance().log(rec);

                    logger.warn("Job will finish now as the credentials could not be restored.");

                    return Status.OK_STATUS;
                }

                logger.debug("The credentials have been successfully restored. Job will proceed.");
            }

            logger.debug("Deleting the Inventory Cleanup Archives...");

            // Finally, delete any Inventory Cleanup Archives.
            icaDir = Locations.getInventoryCleanupArchiveDir();
            // If the archive directory is missing or is not a directory, nothing is deleted. Only
            // plain files directly inside it are removed, and subdirectories are left alone.
            if (icaDir != null
                && icaDir.exists()
                && icaDir.isDirectory())
            {
                // The result of each delete is not checked. A file that can't be removed still
                // leads to the success message and the success audit record.
                for (File ica: icaDir.listFiles())
                {
                    if (ica.isFile())
                    {
                        ica.delete();
                    }
                }
            }

            logger.debug("...the Inventory Cleanup Archives have been successfully deleted.");
        }
        catch (Exception e)
        {
            rec = new AuditLogRecord(IStatus.ERROR,
                        "labelAuditDbRecreateFailed", new Object[0]);

            // The exception message is used both as the child record key and as its only argument.
            child = new AuditLogRecord(IStatus.ERROR, e.getMessage(),
                                    new Object[] {e.getMessage()});
            rec.addChild(child);

            AuditLog.instance().log(rec);

            logger.warn("Job will finish now as an unexpected error occurred.", e);

            return Status.OK_STATUS;
        }

        // This point is reached only when every step returned true or was skipped. Any exception
        // from any step is caught above and logged as a failed rebuild.
        AuditLog.instance().log(IStatus.OK, "labelAuditDbRecreateSuccess", new Object[0]);

        logger.debug("Job successfully finished.");

        return Status.OK_STATUS;
    }

    /**
     * This method recreates the DB for TADDM by using the script make_db2_db.sh
     *
     * @return true if the recreation was successful (script executed successfully),
     *         false otherwise.
     *
     */
    private boolean recreateDB()
    {
        logger.debug("recreateDB() - Started.");

        // Initial file name of the script we will want to copy over
        String scriptName = "make_db2_db.sh";

        // Complete path of the source file to copy over.
        String sourcePath = Activator.getTaddmSupportBinDirPath() + File.separator + scriptName;

        // Place the script where db2inst1 can grab it and run it.
        String destinationFolderPath = "/home/db2inst1/";

        // Path to execute
        String destinationPath = destinationFolderPath + scriptName;

        logger.debug("recreateDB() - The file \"" + sourcePath +
                        "\" will be copied to \"" + destinationPath + "\"...");

        // Existence is checked through root because the destination under /home/db2inst1 may not
        // be readable by this process.
        if (! FileHelper.existsUsingRoot(sourcePath))
        {
            logger.error("recreateDB() - The source file doesn't exist (" + sourcePath + ").");
            return false;
        }

        if (! FileHelper.existsUsingRoot(destinationFolderPath))
        {
            logger.error("recreateDB() - The target folder doesn't exist (" + destinationFolderPath + ").");
            return false;
        }

        try
        {
            // The arguments are in destination-then-source order.
            FileHelper.copyUsingRoot(destinationPath, sourcePath);
        }
        catch (IOException e)
        {
            logger.error("recreateDB() - Error copying file (" + e + ").", e);
        }

        /*
         * Set the permissions of the shell script.
         */
        int chmodExitCode = FileHelper.chmod(destinationPath, "750");

        if (chmodExitCode != 0)
        {
          logger.error("recreateDB() - Error setting permissions for file: " + destinationPath);
        }


        logger.debug("recreateDB() - The script file ownership will be changed so the db2inst1 user can execute it.");

        boolean success = FileHelper.changeOwner(destinationPath, "db2inst1", "db2grp1");

        if (success)
        {
            logger.debug("recreateDB() - The script file permissions have been successfully changed.");
        }
        else
        {
            logger.error("recreateDB() - Error changing the script file ownership.");
        }

        // Generate file in /home/tsa to run the script from with correct PATH.


        File callShellFileTsa = new File(CALL_MAKE_DB2_DB_SHELL_HOME_TSA);
        // Any earlier wrapper is deleted first, so the new file holds only the three lines written
        // below.
        if(callShellFileTsa.exists()) {
            callShellFileTsa.delete();
        }

        try{
            // The wrapper adds the DB2 sqllib directories to PATH before calling make_db2_db.sh
            // with the database name taddm. The db2 tools are not otherwise on the PATH under
            // sudo.
            OutputStreamWriter dataWriter = new OutputStreamWriter(new FileOutputStream(callShellFileTsa), "UTF-8");
            dataWriter.write("#!/bin/sh");
            dataWriter.write(NEWLINE);
            dataWriter.write("PATH=$PATH:/home/db2inst1/sqllib/bin:/home/db2inst1/sqllib/adm:/home/db2inst1/sqllib/misc");
            dataWriter.write(NEWLINE);
            dataWriter.write("/home/db2inst1/make_db2_db.sh taddm");
            dataWriter.write(NEWLINE);
            dataWriter.close();

            logger.debug("recreateDB() - Query file created: " + CALL_MAKE_DB2_DB_SHELL_HOME_TSA);

            // Move the file to /home/db2inst1 using root.
            success = FileHelper.moveUsingRoot(CALL_MAKE_DB2_DB_SHELL_HOME_DB2INST1, CALL_MAKE_DB2_DB_SHELL_HOME_TSA);

            // A failed move is turned into an exception so the owner and mode changes below are
            // skipped. The catch only logs it, and execution continues to the run step.
            if (!success) {
              throw new IOException("recreateDB() - unable to move file using root");
            }

            // The owner and mode must allow db2inst1 to run the wrapper: 750 gives the owner rwx
            // and the group r-x.
            FileHelper.changeOwner(CALL_MAKE_DB2_DB_SHELL_HOME_DB2INST1, "db2inst1", "db2grp1");

            FileHelper.chmod(CALL_MAKE_DB2_DB_SHELL_HOME_DB2INST1, "750");


        } catch (Exception e){
            logger.error("recreateDB() - Unable to create " + CALL_MAKE_DB2_DB_SHELL_HOME_DB2INST1, e);
        }


        // Execute the intermediate script as db2inst1.

        logger.debug("recreateDB() - An attempt will be made to execute the script that creates the DB.");

        // The script runs as db2inst1 from that user's home directory. Only a zero exit code
        // counts as the database having been created.
        NativeCommand nativeCommand = new NativeCommand();
        nativeCommand.setWorkingDirectory("/home/db2inst1");
        String cmd = "sudo -u db2inst1 " + CALL_MAKE_DB2_DB_SHELL_HOME_DB2INST1;

        int exitCode = nativeCommand.exec(cmd);

        logger.debug("recreateDB() - Create DB script output: \n" + nativeCommand.getCommandOutput());

        // Check exit code
        if (exitCode != 0)
        {
            logger.error("recreateDB() - Script execution failed: DB couldn't be created due to an error - exit code: " + exitCode );
            return false;
        }

        logger.debug("recreateDB() - Script successfully executed: DB created.");

        return true;
    }

    /*
     * Utility method to start TADDM. If wait is true, the status is polled until
     * TADDM is running, has failed or is unknown, or the maximum number of
     * iterations is reached. The routine returns true if TADDM is running.
     */

    protected static boolean startTADDM(boolean wait)
    {
        // The state starts at TADDM_STATE_UNKNOWN (not started). It becomes TADDM_STATE_RUNNING when
        // Running is seen and TADDM_STATE_FAILED when Failed is seen. Only RUNNING makes this method return true.
        int TADDMstate = ITaddmConstants.TADDM_STATE_UNKNOWN;
        logger.debug("startTADDM()");

        // Login to TADDM as taddm user and start TADDM.

        String cmd = "sudo -u " + TADDM_USER + " " + Activator.getTaddmBinDirPath()
                + File.separator + "control" + " " + "start";

        NativeCommand nativeCommand = new NativeCommand();

        int rc = nativeCommand.exec(cmd);

        // Check that the command completed correctly, taking the
        // appropriate action if this is the case or not.
        if (rc == 0) {
            logger.debug("startTADDM: control start successful: " + wait);
        }
        else
        {
            // A failed control start is only logged. When wait is true, polling still decides the
            // result.
            logger.error("startTADDM: control start failed: " + nativeCommand.getCommandOutput());
        }

        if (wait) {

            boolean keepgoing = true;

            // Polling can last up to 60 × 10 minutes, which is 10 hours, before giving up with
            // state still 0.
            final int MAX_ITERATIONS = 60;
            final int ITERATION_WAITTIME = 600000;  // 10 minutes

            int iteration = 0;

            do {

                iteration++;

                String status = getTADDMstatus();

              /*
               * See if the TADDM status was successfully obtained.
               */
                if (status.equalsIgnoreCase("Running")) {
                    TADDMstate = ITaddmConstants.TADDM_STATE_RUNNING;   // started
                    keepgoing = false;
                }

                else if (status.equalsIgnoreCase("Failed")) {
                    TADDMstate = ITaddmConstants.TADDM_STATE_FAILED;   // failed to start
                    keepgoing = false;
                }

                else if (status.equalsIgnoreCase("Unknown")) {
                    // Unknown stops polling but leaves the state unchanged, so the method returns
                    // false.
                    keepgoing = false;
                }

                else {
                    keepgoing = true;
                }

                // The iteration cap is checked after the status, so a Running result on the 60th
                // poll still counts as started.
                if (iteration >= MAX_ITERATIONS ) {
                    logger.debug("startTADDM: Max iterations reached. Exiting....");
                    keepgoing = false;
                }

                // There is no sleep after the last poll. An interrupted sleep simply moves on to
                // the next poll.
                if (keepgoing) {
                  try {
                    logger.debug("startTADDM: Waiting 10 minutes. Iteration: " + iteration);
                    Thread.sleep(ITERATION_WAITTIME);
                  } catch (InterruptedException e) {}
                }

            } while (keepgoing);
        }

        logger.debug("startTADDM: TADDM started - " + TADDMstate);

        return (TADDMstate == ITaddmConstants.TADDM_STATE_RUNNING);  // Return true if TADDM started.
    }

    /*
     * Utility method to stop TADDM. If wait is true, the status is polled until
     * TADDM is stopped, has failed or is unknown. The routine returns false if
     * the stop command fails or the maximum number of iterations is reached.
     */

    protected static boolean stopTADDM(boolean wait)
    {
        logger.debug("stopTADDM()");

        String cmd = "sudo -u " + TADDM_USER + " " + Activator.getTaddmBinDirPath()
                 + File.separator + "control" + " " + "stop";

        NativeCommand nativeCommand = new NativeCommand();

        int rc = nativeCommand.exec(cmd);

        // Check that the command completed correctly.
        if (rc == 0) {
          logger.debug("stopTADDM: control stop successful: " + wait);

          // Pause 30 seconds after the control stop call completes
          // before polling the TADDM status.

          try {
            // The 30 second pause happens after every successful stop command, whether or not wait
            // is set.
            Thread.sleep(30000);
          } catch (InterruptedException e) {}

          if (wait) {

            boolean keepgoing = true;

            // Polling lasts at most about 60 × 10 seconds, which is 10 minutes, after the initial
            // 30 seconds.
            final int MAX_ITERATIONS = 60;

            int iteration = 0;

            do {

              iteration++;

              String status = getTADDMstatus();

              /*
               * See if the TADDM status was successfully obtained.
               */
              if (status.equalsIgnoreCase("Stopped")) {
                // Failed and Unknown also end polling, and the method then returns true just as it
                // does for Stopped.
                keepgoing = false;
              }

              else if (status.equalsIgnoreCase("Failed")) {
                keepgoing = false;
              }

              else if (status.equalsIgnoreCase("Unknown")) {
                keepgoing = false;
              }

              else {
                keepgoing = true;
              }

              // Reaching the cap returns false right away, even if the status on that last poll
              // was Stopped.
              if (iteration >= MAX_ITERATIONS ) {
                logger.debug("stopTADDM: Max iterations reached. Exiting....");
                keepgoing = false;
                return false;
              }

              if (keepgoing) {
                try {
                  logger.debug("stopTADDM: Waiting 10 seconds. Iteration: " + iteration);
                  Thread.sleep(10000);
                } catch (InterruptedException e) {}
              }

            } while (keepgoing);
          }

          logger.debug("stopTADDM: TADDM stoped");

          return true;

        }
        else
        {
            logger.error("stopTADDM: control stop failed" + nativeCommand.getCommandOutput());

            return false;
        }
    }

    /*
     * Utility method used to provide the TADDM status by parsing the output of
     * the command 'control status'
     */

    protected static String getTADDMstatus()
    {
        logger.debug("getTADDMstatus()");

        String cmd = "sudo -u " + TADDM_USER + " " + Activator.getTaddmBinDirPath()
                + File.separator + "control" + " " + "status";

        NativeCommand nativeCommand = new NativeCommand();

        nativeCommand.exec(cmd); // Execute this command.

        String output = nativeCommand.getCommandOutput();

        // The output is split on newline only.
        String outputLines[] = output.split(RebuildDBJob.NEWLINE);

        String status = "Unknown";  // no status line found

        /*
         * Attempt to retrieve the TADDM status here.
         */
        for (int i = 0 ; i < outputLines.length; i++) {
            String currentLine = outputLines[i].trim();
            // Every line starting with "TADDM:" overwrites the status, so the last such line wins.
            // If no line matches, Unknown is returned.
            if (true == currentLine.startsWith("TADDM:")) {
                String[] splitLine = currentLine.split("\\s+"); // Split on whitespace.
                // A well-formed line has exactly two whitespace-separated fields, for example
                // "TADDM: Running" becomes "Running". Any other field count is reported as
                // Unknown.
                if (splitLine.length == 2) {
                    status = splitLine[1].trim(); // two fields - take second.
                }
                else {
                    status = "Unknown";  // unexpected line format
                }
            }
        }

        logger.debug("getTADDMstatus: " + status);

        return status;
    }

    /**
     * This routine will backup the credentials used by TADDM using authconfig.sh.
     *
     * Taddm must be up and running or no save will be performed.
     *
     * @return true if credentials were successfully saved, false otherwise.
     *
     */
    private boolean backupCredentials()
    {
        logger.debug("backupCredentials() - Started.");

        // Command string to execute.
        String cmd = null;

        //Assume command succeeds.
        boolean success = true;

        // File object pointing to the backup directory.
        File backupDir = new File(BACKUP_DIRECTORY);

        // Get a nativecomand object for later use.
        NativeCommand nativeCommand = new NativeCommand();

        // The backup needs TADDM running. In any other state, nothing is written and false is
        // returned.
        String status = getTADDMstatus();
        if (!(status.equalsIgnoreCase("Running")))
        {
            logger.error("Credentials couldn't be backed up: TADDM is not running.");
            success = false;
        }

        if (success)
        {
            // The directory is created as taddmusr so that the later authconfig.sh, cp and
            // datamover.sh calls, which also run as taddmusr, can write into it.
            if (!backupDir.exists())
            {
                // Create backup directory.
                cmd = "sudo -u taddmusr mkdir " + BACKUP_DIRECTORY;

                int rc = nativeCommand.exec(cmd);

                if (rc == 0)
                {
                    logger.debug("The credential backup folder has been successfully created (" + BACKUP_DIRECTORY + ").");
                }
                else
                {
                    logger.error("Error creating credential backup folder (" + BACKUP_DIRECTORY + "). " + nativeCommand.getCommandOutput());
                    success = false;
                }
            }
            else
            {
                logger.debug("The credential backup folder exists (" + BACKUP_DIRECTORY + "). Proceeding.");
            }
        }

        // Backup credentials file.
        if (success)
        {
            logger.debug("Saving the credentials to a file (" + CREDS_FILE + ")...");

            TaddmCredentialProperties instance = TaddmCredentialProperties.getInstance();
            String taddmPasswd = instance.getTADDMPassword();

            // Credentials are exported to CREDS_FILE. TADDMSec.properties is then copied next to
            // it, because the restore step passes both files back to authconfig.sh.
            cmd = "sudo -u " + TADDM_USER + " " + AUTHCONFIG_SH + " -u " + TADDM_ADMIN_USER + " -p " + taddmPasswd
                    + " -o " + "-d" + " -f " + CREDS_FILE;

            int rc = nativeCommand.exec(cmd);

            if (rc == 0)
            {
                logger.debug("...credentials successfully saved.");

                logger.debug("Saving the TADDMSec.properties file as well...");

                // Also copy the TADDMSec.properties file.
                cmd = "sudo -u " + TADDM_USER + " " + "cp " + Activator.getTaddmPropertiesDirPath()
                        + File.separator + "TADDMSec.properties " + BACKUP_DIRECTORY;
                // The properties file ends up at PROPS_FILE because it is copied into
                // BACKUP_DIRECTORY under its own name.
                rc = nativeCommand.exec(cmd);

                if (rc == 0) {
                    logger.debug("...TADDMSec.properties successfully saved!");
                }
                else {
                    logger.error("...TADDMSec.properties couldn't be saved, operation failed! (" + nativeCommand.getCommandOutput() + ").");
                    success = false;
                }

            }
            else
            {
                logger.error("...credentials couldn't be saved, operation failed! (" + nativeCommand.getCommandOutput() + ").");
                success = false;
            }
        }

        // Backup Scopes
        if (success)
        {
            logger.debug("Saving the scopes to a file (" + SCOPES_FILE + ")...");

            TaddmCredentialProperties instance = TaddmCredentialProperties.getInstance();
            String taddmPasswd = instance.getTADDMPassword();

            // The scope export runs only after both the credential export and the properties copy
            // succeeded. A failure in any one of the three makes the whole backup fail.
            cmd = "sudo -u " + TADDM_USER + " " + DATAMOVER_SH + " -u " + TADDM_ADMIN_USER + " -p " + taddmPasswd
                    + " -a " + "export" + " scope "
                    + " -f " + SCOPES_FILE;

            int rc = nativeCommand.exec(cmd);

            if (rc == 0)
            {
                logger.debug("...scopes successfully saved.");
            }
            else // Scope backup unsuccessful.
            {
                logger.error("...scopes couldn't be saved, operation failed! (" + nativeCommand.getCommandOutput() + ").");
                success = false;
            }
        }

        logger.debug("backupCredentials() - Finished - Success: " + success + ".");

        return success;
    }

    /**
     * This routine restores saved credentials and scopes using authconfig.sh and datamover.sh.
     *
     * @return true if  scopes and credentials were successfully restored; false otherwise
     *         (check errors).
     *
     */
    private boolean restoreCredentials() {
        logger.debug("restoreCredentials()");

        //TADDM must be running in order to merge credentials in.

        String status = getTADDMstatus();

        // The merge is done through the running server. If TADDM is not Running, nothing is
        // restored and false is returned without a log entry.
        if (!(status.equalsIgnoreCase("Running")))
        {
            return false;
        }

        TaddmCredentialProperties instance = TaddmCredentialProperties.getInstance();
        String taddmPasswd = instance.getTADDMPassword();

        // The credentials are merged in using the saved properties file given with -k. The scopes
        // are imported only if this merge succeeds.
        String cmd = "sudo -u " + TADDM_USER + " " + AUTHCONFIG_SH + " -u " + TADDM_ADMIN_USER + " -p " + taddmPasswd + " " +
                    "-m " + " " + "-f " + CREDS_FILE + " " + "-k " + PROPS_FILE;

        NativeCommand nativeCommand = new NativeCommand();
        boolean success = false;

        int rc = nativeCommand.exec(cmd); // Execute this command.

        // Check that the command completed correctly.
        if (rc == 0)
        {
            logger.debug("Credentials restored!");

            // Restore scopes.
            cmd = "sudo -u " + TADDM_USER + " " + DATAMOVER_SH + " -u " + TADDM_ADMIN_USER + " -p " + taddmPasswd
                    + " -a " + "import " +
                    " -t scope " +
                    " -f " + SCOPES_FILE;

            // True is returned only when both the credential merge and the scope import exit with
            // 0.
            rc = nativeCommand.exec(cmd);

            // Check that scope import succeeded
            if (rc == 0) {
                logger.debug("Scopes restored!");
                success = true;
            }
            else
            {
                logger.error("...scopes couldn't be restore, operation failed! (" + nativeCommand.getCommandOutput() + ").");
            }


        } else {
            logger.error("Credentials failed to restore! " + nativeCommand.getCommandOutput());
        }

        return success;

    }

    /**
     * This method will reset the migration status.
     *
     * @return true if setting the migration flag was successful
     */
    private boolean resetMigrationStatus()
    {
        logger.debug("resetMigrationStatus()");

        // The migration script is run as taddmusr with -e. Success means exit code 0.
        String cmd = "sudo -u " + TADDM_USER + " " + Activator.getTaddmBinDirPath()
                + File.separator + "migration.sh -e";

        logger.debug("Migration command: " + cmd);

        NativeCommand nativeCommand = new NativeCommand();

        boolean success = false;
        int rc = nativeCommand.exec(cmd);

        /*
         * Check that the command completed correctly.
         */

        if (rc == 0)
        {
            logger.debug("migration.sh success!");
            success = true;
        }
        else
        {
            logger.error("migration.sh failed! " + nativeCommand.getCommandOutput());
        }

        return success;
    }
}
