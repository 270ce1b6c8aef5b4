package com.ibm.servicestation.taddm.credentials;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.taddm.sensors.common.NativeCommand;
import com.ibm.servicestation.taddm.sensors.common.SensorProperties;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.invoke.MethodHandles;

/**
 * Runs SMcli against the target and treats recognised summary output as proof that the credentials
 * work.
 */
public class Ds3k4k5kCliConnection {

    static final String COPYRIGHT = "IBM Confidential\n" +
            "Technical Support Appliance" + " Version 2 Release 11 Modification 0\n" +
            "(C) Copyright IBM Corp. 2011, 2022";

    private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    private static final String SMCLI_COMMAND_PATH = "/opt/IBM_DS/client/SMcli";


    // The maximum number of times a network error will be retried
    private static final String MAX_RETRIES_PROPERTY =
            "com.ibm.servicestation.taddm.sensors.storage.smcli.maxretries";
    private static final int MAX_RETRIES_DEFAULT = 3;

    // The amount of time to wait in between retries if there is a network error
    private static final String RETRY_WAIT_INTERVAL_PROPERTY =
            "com.ibm.servicestation.taddm.sensors.storage.smcli.retrywaitseconds";
    private static final int RETRY_WAIT_INTERVAL_DEFAULT = 30; // seconds

    public static boolean isValidCredentials(String target, String user, String password) {
        // The user name is passed to SMcli as the -R role, so only "admin" and "monitor" are
        // attempted. Any other name fails without running a command.
        if (!user.equals("admin") && !user.equals("monitor")) {
            logger.info("SMcli authentication failed due to invalid user role: " + user + "    target: "
                    + target);
            return false;
        }
        String commandOutput = runSmcliCommand(target, user, password);

        // Verify the command was executed successfully
        if (commandOutput != null &&
                (commandOutput.contains("SUMMARY---") || commandOutput.contains("STORAGE SUBSYSTEM---"))) {
            logger.info("SMcli authentication for target " + target + " successful for user: " + user);
            return true;
        }
        logger.info("SMcli authentication for target " + target + " failed for user: " + user
                + "\ncommand output:\n" + commandOutput);
        return false;
    }


    /**
     * Returns the SMcli output, or null on a file error, an exec failure, exhausted retries or an
     * interrupted wait.
     */
    private static String runSmcliCommand(String target, String userRole, String password) {
        // Write the command file; it has to be readable by taddmusr
        File smcliCommandFile = null;
        try {
            smcliCommandFile = File.createTempFile("smcliCommand", ".txt");
            // Make the file readable by everyone so taddmusr can access it
            smcliCommandFile.setReadable(true, false);
            // The temp file is kept until the JVM exits, and each call creates a new one.
            smcliCommandFile.deleteOnExit();
            BufferedWriter bw = new BufferedWriter(new FileWriter(smcliCommandFile));
            bw.write("show storageSubsystem summary;");
            bw.close();
        } catch (IOException e) {
            logger.error("Unable to create SMcli command file", e);
            return null;
        }

        NativeCommand nativeCommand = new NativeCommand();
        // Run the command as taddmusr, each value one argument
        String[] command = { "sudo", "-u", "taddmusr", SMCLI_COMMAND_PATH, target,
                "-R", userRole, "-p", password, "-f", smcliCommandFile.getAbsolutePath() };

        String commandOutput = null;
        // Run the SMcli command
        //
        // Get the retry properties
        SensorProperties props = new SensorProperties();
        int maxRetries = props.getIntProperty(MAX_RETRIES_PROPERTY,
                MAX_RETRIES_DEFAULT);
        int retryWaitSeconds = props.getIntProperty(RETRY_WAIT_INTERVAL_PROPERTY,
                RETRY_WAIT_INTERVAL_DEFAULT);

        int retries = 0;
        // Only output starting with the network-error text is retried. With defaults of 3 retries
        // and 30 seconds, that is up to 4 runs and 90 seconds of waiting.
        while (true) {
            if (nativeCommand.exec(command) == -1) {
                logger.debug("SMcli command failed for user: " + userRole + "    target: " + target);
                return null;
            }

            commandOutput = nativeCommand.getCommandOutput();

            // If the network errors were not detected then we are done
            if (!commandOutput.startsWith("Network errors were detected while connecting")) {
                break;
            }

            // Otherwise, network errors were detected and we will retry

            // If we are out of retries then this is an error
            if (retries >= maxRetries) {
                logger.error("SMcli - Maximum retries reached.");
                // No data is considered as a failed credentials test
                commandOutput = null;
                break;
            }

            try {
                // The property is in seconds. For example, 30 gives a 30000 ms sleep.
                Thread.sleep(retryWaitSeconds * 1000);
                retries++;
            } catch(InterruptedException e) {
                logger.error("SMcli - Sleep interrupted.");
                // No data is considered as a failed credentials test
                commandOutput = null;
                break;
            }
        }

        return commandOutput;
    }
}
