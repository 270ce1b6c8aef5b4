/*
 * Runs database upkeep jobs by shelling out as other users through sudo: a statistics refresh, a
 * table reorganization, and deletion of objects either by age or by class. doRunStats and doReOrg
 * follow one pattern. They generate an SQL script as one user, move it as root into the db2inst1
 * home, give it to db2inst1, run it with db2 -tvf, and remove the intermediate files in a finally
 * block. doReOrg adds a validation pass: cleanupReorgFile calls validateReorgTable and rebuilds
 * the generated script line by line, so only a connect line and well-formed reorg statements reach
 * db2. The deletion methods build each argument-list command once and copy it for every class.
 */
package com.ibm.servicestation.taddm.utils;

import com.ibm.security.annotation.ValidatorMethod;
import com.ibm.servicestation.inventory.ICAProcessor;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.utils.FileAccessControlList;
import com.ibm.servicestation.utils.FileHelper;
import com.ibm.servicestation.utils.Locations;
import com.ibm.servicestation.utils.NativeCommand;
import com.ibm.servicestation.utils.Progress;
import com.ibm.servicestation.utils.TaddmCredentialProperties;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.invoke.MethodHandles;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.ValidationException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;

@SuppressWarnings("nls")
public class DBMaintenance {
    final static String COPYRIGHT =
            "Example Corp Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";
    private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    /**
     * Matches a whole trimmed row of the reorg query output, e.g. reorg table db2inst1."ACTION" ;
     * — table names are limited to upper-case letters, digits and underscore, so
     * validateReorgTable rejects a row with any other name.
     */
    private static final Pattern REORG_TABLE_PATTERN = Pattern.compile("reorg table db2inst1.\"[A-Z0-9_]+\" ;");

    // Semi-Immutable Location(s):
    private static final String JYTHON = "/opt/ibm/taddm/dist/bin/jython_coll";
    private static final String TADDM_ARCHIVE_CMD = "/opt/ibm/taddm/dist/custom/taddm_archive_721.jy";
    private static final String TADDM_CHANGELOG_CMD = "/opt/ibm/taddm/dist/custom/purge_change_history.jy";
    private static final String TADDM_API_CMD = "/opt/ibm/taddm/dist/sdk/bin/api.sh";
    private static final String GEN_DBSTATS_CMD = "/opt/ibm/taddm/dist/bin/gen_db_stats.jy";
    private static final String RUNSTATS_SQL_FILE_HOME_TSA = "/home/tsa/runstats.sql";
    private static final String RUNSTATS_SQL_FILE_HOME_DB2INST1 = "/home/db2inst1/runstats.sql";
    /**
     * Files built from Locations.getLogsDir() survive a run, because the finally blocks of
     * doRunStats and doReOrg remove only the files in the two home directories.
     */
    private static final String RUNSTATS_LOG_FILE_WORKSPACE_TSA = Locations.getLogsDir() + "/runstats.log";
    private static final String REORG_QUERY_FILE_HOME_TSA = "/home/tsa/temp.sql";
    private static final String REORG_QUERY_FILE_HOME_DB2INST1 = "/home/db2inst1/temp.sql";
    private static final String REORG_GENERATED_SQL_FILE_HOME_TSA = "/home/tsa/cmdbreorg_generated.sql";
    private static final String REORG_SQL_CLEANED_UP_FILE_WORKSPACE_TSA =
            Locations.getLogsDir() + "/cmdbreorg.sql";
    private static final String REORG_SQL_FILE_HOME_DB2INST1 = "/home/db2inst1/cmdbreorg2.sql";
    private static final String REORG_SQL_OUTPUT_TSA = Locations.getLogsDir() + "/cmdbreorg.out";

    /**
     * Selects one ready-made reorg statement per DB2INST1 base table (type 'T'), skipping
     * CHANGE_SEQ_ID and sorted by the statement text. rtrim drops trailing blanks from the name so
     * the quoted name fits REORG_TABLE_PATTERN. The trailing space after the semicolon is removed
     * later by trim in cleanupReorgFile.
     */
    private static final String REORG_QUERY =
            "select 'reorg table db2inst1.\"'||rtrim(name)||'\" ; ' from sysibm.systables where creator = 'DB2INST1' and type = 'T' and name not in ('CHANGE_SEQ_ID') order by 1;";

    /**
     * Refreshes database statistics: a generated runstats script is moved into the db2inst1 home,
     * handed to db2inst1 and executed, and the db2 output goes to runstats.log in the logs
     * directory. Failures are only logged; nothing is returned or thrown to the caller.
     */
    public void doRunStats() {
        logger.debug("begin doRunStats()");
        NativeCommand nativeCommand = new NativeCommand();
        try
        {
            // 1. Cleanup
            FileHelper.remove(new File(RUNSTATS_SQL_FILE_HOME_TSA));
            FileHelper.removeUsingRoot(RUNSTATS_SQL_FILE_HOME_DB2INST1, true);

            // 2. Generate RUNSTATS command(s)
            StringBuilder runstatsCommandTemplate = new StringBuilder("sudo -u taddmusr")
                                                                   .append(" " + JYTHON)
                                                                   .append(" " + GEN_DBSTATS_CMD)
                                                                   .append(" > " + RUNSTATS_SQL_FILE_HOME_TSA);
            // sh -c is needed because the command relies on > redirection. The shell performs that
            // redirection outside sudo, so the script file is written by the calling user while
            // only the generator runs as taddmusr.
            String runstatsCommand = runstatsCommandTemplate.toString();
            String[] runstatsShellCommand = {"/bin/sh", "-c", runstatsCommand};
            int exitCode = nativeCommand.execWait(runstatsShellCommand);

            // A non-zero exit skips steps 3 to 5; the finally block still removes any partially
            // written script.
            if (exitCode != 0)
            {
                logger.error("Error creating: " + RUNSTATS_SQL_FILE_HOME_TSA + " - " +nativeCommand.getCommandOutput());
            }
            else
            {
                logger.debug("Success creating: " + RUNSTATS_SQL_FILE_HOME_TSA);

                // 3. Move RUNSTAT command(s) file to the appropriate location
                boolean success = FileHelper.moveUsingRoot(RUNSTATS_SQL_FILE_HOME_DB2INST1, RUNSTATS_SQL_FILE_HOME_TSA);
                if (!success)
                {
                    logger.error("doRunStats() - unable to move SQL file using root");
                    // Returning here still runs the finally block, so both script copies are
                    // removed.
                    return;
                }

                // 4. Ensure RUNSTATS command(s) file is owned by DB/2
                success = FileHelper.changeOwner(RUNSTATS_SQL_FILE_HOME_DB2INST1, "db2inst1", "db2grp1");
                if (!success)
                {
                    logger.error("doRunStats() - unable to change owner using root");
                    return;
                }

                // 5. Run RUNSTATS command(s)
                logger.debug("Starting runstat database commands");
                StringBuilder db2RunstatsCommandTemplate = new StringBuilder("sudo -u db2inst1 /opt/ibm/db2/V10.5/bin/db2")
                                                                       .append(" -tvf " + RUNSTATS_SQL_FILE_HOME_DB2INST1)
                                                                       .append(" > " + RUNSTATS_LOG_FILE_WORKSPACE_TSA);
                String db2RunstatsCommand = db2RunstatsCommandTemplate.toString();
                String[] db2RunstatsShellCommand = {"/bin/sh", "-c", db2RunstatsCommand};
                // The exit code is only logged, so a failing runstats run does not reach the error
                // log or the caller.
                exitCode = nativeCommand.exec(db2RunstatsShellCommand);
                logger.debug("DB/2 runstats completed: " + exitCode);
            }
        }
        catch (Exception e)
        {
            logger.error("Exception caught in doRunStats(): " + e);
        }
        finally
        {
            // Cleanup (paranoid)
            FileHelper.remove(new File(RUNSTATS_SQL_FILE_HOME_TSA));
            FileHelper.removeUsingRoot(RUNSTATS_SQL_FILE_HOME_DB2INST1, true);
        }

        logger.debug("end doRunStats()");
    }

    /**
     * Reorganizes every DB2INST1 table except CHANGE_SEQ_ID in three db2 runs: generate the reorg
     * statements, validate and rewrite them, then execute them. Returns true when no step threw;
     * db2 exit codes are only logged and do not change the result. A ValidationException from
     * cleanupReorgFile lands in the catch, returns false and stops before step 5, so an
     * unvalidated script is not executed.
     */
    public boolean doReOrg() {
        boolean success = false;

        NativeCommand nativeCommand = new NativeCommand();
        logger.debug("begin doReOrg()");

        try
        {
            // 1. Generate query file
            File queryFileTsa = new File(REORG_QUERY_FILE_HOME_TSA);
            if (queryFileTsa.exists())
            {
                queryFileTsa.delete();
            }

            OutputStreamWriter dataWriter = new OutputStreamWriter(
                    new FileOutputStream(queryFileTsa),
                    "UTF-8");

            // Script for db2 -tvf: each statement ends with a semicolon, the select's result rows
            // become the reorg statements, and exit ends the session.
            dataWriter.write("echo connect to taddm;;\n");
            dataWriter.write("connect to taddm;\n");
            dataWriter.write(REORG_QUERY + "\n");
            dataWriter.write("exit\n");
            dataWriter.close();
            logger.debug("Query file created: " + REORG_QUERY_FILE_HOME_TSA);

            // 2. Move query file
            FileHelper.moveUsingRoot(REORG_QUERY_FILE_HOME_DB2INST1, REORG_QUERY_FILE_HOME_TSA);
            FileHelper.changeOwner(REORG_QUERY_FILE_HOME_DB2INST1, "db2inst1", "db2grp1");
            logger.debug("Query moved: " + REORG_QUERY_FILE_HOME_DB2INST1);

            // 3. Execute query file
            StringBuilder runGenerateReorgCommandTemplate = new StringBuilder("sudo -u db2inst1")
                                                                                .append(" /opt/ibm/db2/V10.5/bin/db2")
                                                                                .append(" -tvf " + REORG_QUERY_FILE_HOME_DB2INST1)
                                                                                .append(" > " + REORG_GENERATED_SQL_FILE_HOME_TSA);
            String runGenerateReorgCommand = runGenerateReorgCommandTemplate.toString();
            String[] runGenerateReorgShellCommand = {"/bin/sh", "-c", runGenerateReorgCommand};
            // The raw db2 output, not just the result rows, lands in the generated file, which is
            // why cleanupReorgFile skips everything up to the dashed header line.
            int exitCode = nativeCommand.exec(runGenerateReorgShellCommand);
            logger.debug("Re-org generation command exit code: " + exitCode);

            // 4. Cleanup reorg generated file
            cleanupReorgFile();
            // The validated script in the logs directory is copied into the db2inst1 home for
            // execution. The logs copy is kept afterwards as a record of what was run.
            FileHelper.copyUsingRoot(REORG_SQL_FILE_HOME_DB2INST1, REORG_SQL_CLEANED_UP_FILE_WORKSPACE_TSA);
            FileHelper.changeOwner(REORG_SQL_FILE_HOME_DB2INST1, "db2inst1", "db2grp1");
            logger.debug("Re-org SQL file cleaned-up");

            // 5. Execute Re-Org
            StringBuilder runReorgCommandTemplate = new StringBuilder("sudo -u db2inst1")
                                                                                .append(" /opt/ibm/db2/V10.5/bin/db2")
                                                                                .append(" -tvf " + REORG_SQL_FILE_HOME_DB2INST1)
                                                                                .append(" > " + REORG_SQL_OUTPUT_TSA);
            String runReorgCommand = runReorgCommandTemplate.toString();
            String[] runReorgShellCommand = {"/bin/sh", "-c", runReorgCommand};
            exitCode = nativeCommand.exec(runReorgShellCommand);
            logger.debug("Re-org exit code: " + exitCode);

            // Reached only when no step above threw.
            success = true;
        }
        catch (Exception e)
        {
            logger.error("Exception caught in doReOrg(): " + e);
            success = false;
        }
        finally
        {
            // Cleanup (paranoid)
            FileHelper.remove(new File(REORG_QUERY_FILE_HOME_TSA));
            FileHelper.removeUsingRoot(REORG_QUERY_FILE_HOME_DB2INST1);
            FileHelper.remove(new File(REORG_GENERATED_SQL_FILE_HOME_TSA));
            FileHelper.removeUsingRoot(REORG_SQL_FILE_HOME_DB2INST1);
        }

        logger.debug("end doReOrg()");
        return success;

    }

    /**
     * Archives (when the Inventory Cleanup Archive folder could be created) and deletes the objects of the
     * given classes that are older than the given number of days, removes archives older than one year and
     * purges the change history.
     *
     * @param days
     *        - deletion range in days
     * @param cdmObjects
     *        - list of classes names to remove
     * @param progress
     *        - progress monitor, used to track and cancel current command execution
     */
    public void deleteCDMObjectsExceedingAge(int days, String[] cdmObjects,
                                             IProgressMonitor progress) {
        logger.debug("deleteCDMObjectsExceedingAge : " + days);
        NativeCommand nativeCommand = new NativeCommand();

        // Create ICA folder
        File icaDir = new File(Locations.getInventoryCleanupArchiveDir(), String.valueOf(System.currentTimeMillis()));
        boolean icaDirOK = icaDir.mkdirs();
        if (icaDirOK)
        {
            // The archive command runs as taddmusr, so that user gets rwx on the folder where the
            // exports are written.
            FileAccessControlList.set(icaDir.getAbsolutePath(), "taddmusr", "rwx");
        }

        // 1. archive command, exports the objects into the ICA folder (an argument list, no shell; the
        // class name is the last argument)
        String[] cmdObjectArchiveCommand = {"sudo", "-u", "taddmusr", JYTHON, TADDM_ARCHIVE_CMD,
                "-u", "administrator",
                "-p", TaddmCredentialProperties.getInstance().getTADDMPassword(),
                "-A", Integer.toString(days),
                "-S", "-E", icaDir.getPath(),
                "-C", "CDM_OBJECT_TO_CLEANUP"};

        // 2. delete command
        String[] cmdObjectDeleteCommand = {"sudo", "-u", "taddmusr", JYTHON, TADDM_ARCHIVE_CMD,
                "-u", "administrator",
                "-p", TaddmCredentialProperties.getInstance().getTADDMPassword(),
                "-A", Integer.toString(days),
                "-D", "-C", "CDM_OBJECT_TO_CLEANUP"};

        // 3. cleanup Change History Records
        StringBuilder deleteChangeHistoryCmd = new StringBuilder("sudo -u taddmusr")
                                                                .append(" " + JYTHON)
                                                                .append(" " + TADDM_CHANGELOG_CMD)
                                                                .append(" -d " + Integer.toString(days));

        // 1. Archive
        if (icaDirOK)
        {
            // run purge with archive
            for (String cdmObject : cdmObjects) {
                // Cloning leaves the template unchanged, so each class gets a fresh array whose
                // last element, the -C value, is replaced by the class name.
                String[] cmdArchive = cmdObjectArchiveCommand.clone();
                cmdArchive[cmdArchive.length - 1] = cdmObject;
                nativeCommand.exec(cmdArchive);
                Progress.checkCanceled(progress);
                logger.debug(nativeCommand.getCommandOutput());
            }
            // Ownership of the folder goes to tsa only after every class has been exported, and
            // before post-processing.
            FileHelper.changeOwnerDirectory(icaDir.getAbsolutePath(), "tsa", "tsagroup");
            ICAProcessor.postprocessInventoryCleanupArchive(icaDir);
        } else {
            logger.error("Inventory Cleanup Archive folder couldn't be created ("+icaDir.getPath()+")."
                    + " Archiving has been skipped.");
        }

        // run actual purge
        for (String cdmObject : cdmObjects)
        {
            // The purge runs for every class whether or not the archive step ran.
            String[] cmdDelete = cmdObjectDeleteCommand.clone();
            cmdDelete[cmdDelete.length - 1] = cdmObject;
            nativeCommand.exec(cmdDelete);
            Progress.checkCanceled(progress);
            logger.debug(nativeCommand.getCommandOutput());
        }

        // Delete old ICAs, i.e. remove all files in the archive folder older than 1 year
        logger.debug("Deleting old Inventory Cleanup Archives (older than 1 year)...");
        for (File ica : Locations.getInventoryCleanupArchiveDir().listFiles())
        {
            // 365 days is 24L*60*60*1000*365 = 31,536,000,000 ms. The L keeps the product in long,
            // because in int it would pass 2,147,483,647 and overflow. Only plain files are
            // checked, so the timestamped archive folders created above are not removed here.
            if (ica.isFile() && ((System.currentTimeMillis() - ica.lastModified()) > (24L * 60 * 60 * 1000 * 365)))
            {
                logger.info("Deleting " + ica.getPath() + "... " + (ica.delete() ? "OK" : "Failed") + ".");
            }
        }
        logger.debug("...old Inventory Cleanup Archives (older than 1 year) deleted.");

        // The change-history purge runs last, through sh -c with the whole command as one string,
        // after old archives are cleaned up.
        String[] deleteChangeHistoryShellCommand = {"/bin/sh", "-c", deleteChangeHistoryCmd.toString()};
        nativeCommand.exec(deleteChangeHistoryShellCommand);
        logger.debug(nativeCommand.getCommandOutput());
    }

    /**
     * Counts the objects of each given class and deletes all of them when any are found.
     *
     * @param cdmObjects
     *        - list of CIs to remove
     * @param progress
     *        - progress monitor, used to track and cancel current command execution
     */
    public void deleteCDMObjects(String[] cdmObjects, IProgressMonitor progress) {
        logger.debug("begin deleteCDMObjects()");
        NativeCommand nativeCommand = new NativeCommand();
        try
        {
            // argument lists, no shell; the query is the last argument
            String[] cmdObjectFindCommand = {"sudo", "-u", "taddmusr", TADDM_API_CMD,
                                            "-u", "administrator",
                                            "-p", TaddmCredentialProperties.getInstance().getTADDMPassword(),
                                            "find", "--count", "select * from CDM_OBJECT_TO_CLEANUP"};

            String[] cmdObjectDeleteCommand = {"sudo", "-u", "taddmusr", TADDM_API_CMD,
                                            "-u", "administrator",
                                            "-p", TaddmCredentialProperties.getInstance().getTADDMPassword(),
                                            "delete", "--mql", "select * from CDM_OBJECT_TO_CLEANUP"};

            for (String cdmObject : cdmObjects)
            {
                // Find items
                String[] cmdFind = cmdObjectFindCommand.clone();
                // Only the query argument changes: for class ComputerSystem the last element
                // becomes select * from ComputerSystem.
                cmdFind[cmdFind.length - 1] = cmdFind[cmdFind.length - 1].replace("CDM_OBJECT_TO_CLEANUP", cdmObject);
                nativeCommand.exec(cmdFind);
                Progress.checkCanceled(progress);

                // The count command's whole trimmed output must be a number. Any other output
                // throws NumberFormatException, which the outer catch logs, and the remaining
                // classes are then not processed.
                int numberOfGuids = Integer.parseInt(nativeCommand.getCommandOutput().trim());
                logger.debug(NLS.bind("ClassInfo.run() - Processed data-source: {0} -- number of GUIDs: {1}", cdmObject, numberOfGuids));

                // Delete items
                if (numberOfGuids > 0) {
                    // Reached only for a positive count, so classes with no objects cost one
                    // command instead of two.
                    String[] cmdDelete = cmdObjectDeleteCommand.clone();
                    cmdDelete[cmdDelete.length - 1] = cmdDelete[cmdDelete.length - 1].replace("CDM_OBJECT_TO_CLEANUP", cdmObject);
                    nativeCommand.exec(cmdDelete);
                    Progress.checkCanceled(progress);
                    logger.debug(nativeCommand.getCommandOutput());
                }
            }
        }
        catch (Exception e)
        {
            logger.error("Exception caught in deleteCDMObjects(): " + e);
        }
    }

    /**
     * Rewrites the raw db2 output into an executable script: a connect line, then one reorg
     * statement per validated result row. Lines up to and including the first one starting with
     * ten dashes are skipped as the header, and rows are then read until the first blank line.
     * ValidationException is thrown in three cases: no dashed line, a blank line before any row,
     * or a row failing validateReorgTable. That leaves a partial output file which doReOrg does
     * not run. Reaching end of file without a blank line returns normally, with or without rows.
     */
    private void cleanupReorgFile() throws FileNotFoundException, IOException, ValidationException {
        FileReader fileReader = new FileReader(REORG_GENERATED_SQL_FILE_HOME_TSA);
        FileWriter fileWriter = new FileWriter(REORG_SQL_CLEANED_UP_FILE_WORKSPACE_TSA);
        BufferedReader br = new BufferedReader(fileReader);
        BufferedWriter bw = new BufferedWriter(fileWriter);
        try
        {
            // Write out the first line
            bw.write("connect to taddm;\n");
            // Scan and validate input file
            String line;
            boolean endOfHeaderFound = false;
            while ((line = br.readLine()) != null)
            {
                if (line.startsWith("----------"))
                {
                    endOfHeaderFound = true;
                    break;
                }
            }
            if (!endOfHeaderFound)
            {
                throw new ValidationException(REORG_GENERATED_SQL_FILE_HOME_TSA + " file does not have valid header - REORG abandoned");
            }
            // Start processing the records and writing out the output file
            boolean reorgFound = false;
            while ((line = br.readLine()) != null)
            {
                String trimmedLine = line.trim();
                if (trimmedLine.isEmpty())
                {
                    if (reorgFound)
                    {
                        // success
                        return;
                    }
                    else
                    {
                        throw new ValidationException(REORG_GENERATED_SQL_FILE_HOME_TSA + " file does not have any reorg table entries - REORG abandoned");
                    }
                }
                String tableName = validateReorgTable(trimmedLine);
                // Write REORG table line
                bw.write("reorg table db2inst1.\"" + tableName + "\" ;\n");
                reorgFound = true;
            }
        }
        finally
        {
            br.close();
            bw.close();
        }
    }

    /**
     * Requires the whole trimmed row to match REORG_TABLE_PATTERN and returns the text between the
     * first and last double quote. For example, reorg table db2inst1."ACTION" ; gives ACTION. Any
     * other row throws ValidationException naming the line.
     */
    @ValidatorMethod
    private String validateReorgTable(String line) throws ValidationException
    {
        // E.g. 'reorg table db2inst1."ACTION" ; '
        Matcher m = REORG_TABLE_PATTERN.matcher(line);
        if (m.matches())
        {
            String sanitizedLine = m.group();
            // figure out table name
            String tableName = sanitizedLine.substring(sanitizedLine.indexOf("\"") + 1, sanitizedLine.lastIndexOf("\""));
            return tableName;
        }
        else
        {
            throw new ValidationException(REORG_GENERATED_SQL_FILE_HOME_TSA + " file has invalid table entry - REORG abandoned -- line: "
                                          + line);
        }
    }
}
