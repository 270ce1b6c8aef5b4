package com.ibm.servicestation.taddm.sensors.common;

import com.collation.platform.logger.LogFactory;
import com.collation.platform.logger.Logger;

import java.lang.invoke.MethodHandles;
import java.util.Arrays;

/**
 * <code>StorageCommandProcessor</code> handles the creation of the command, child processes in order to run the command, and
 * receiving of the outputs.
 */
public class StorageCommandProcessor {

    //The IBM Copyright of this source file.
    static final String COPYRIGHT = Copyright.IBM_COPYRIGHT;

    private static final Class<?> MYCLASS = MethodHandles.lookup().lookupClass();

    private static final String MYCLASS_NAME = MYCLASS.getSimpleName();
    private static Logger LOG = LogFactory.getLogger(MYCLASS);

    protected String passwordParameter_;
    protected NativeCommand nativeCommand_;

    public static final String NO_PASSWORD_PARM = "";

    /**
     * Constructor for the StorageCommandProcessor class.
     *
     * @param passwordParameter the paramater to use when we are performing the authentication with the storage
     *        device.  This is so we can ensure the password is not echoed to the log.  Use NO_PASSWORD_PARM
     *        if there is no need to authenticate the command.
     */
    public StorageCommandProcessor(String passwordParameter) {
    	passwordParameter_ = passwordParameter;
        nativeCommand_ = new NativeCommand();
    }

    /**
     * Runs the command passed in and returns whatever information is received
     * back after the process completes. This method expects the command passed
     * in to contain parameters that are separated by spaces.
     *
     * @param command to be run.
     *
     * @return the output from executing the command, or blank otherwise.
     */
    public String runCommand(final String command) {

        // The masked command is logged before it runs, so a failed run can still be matched to its
        // command.
        echoCommandToLog(command);

        // A return of -1 is treated as failure and yields blank output, which cannot be told apart
        // from a command that printed nothing.
        if (nativeCommand_.exec(command) == -1) {
            LOG.error(MYCLASS_NAME + ".runCommand() - Command execution failed");
            return "";
        } else {
            return nativeCommand_.getCommandOutput();
        }
    }

    /**
     * Run the command passed in and return the whatever information is received
     * back after the process completes. This method expects the array of commands
     * passed in to contain the entire expected string to be run i.e. {ssh, -l, user, -pw, password user@userIp ls -l}
     *
     * @param commandArray of strings to be run.
     *
     * @return the output from executing the command, or blank otherwise.
     */
    public String runCommand(final String[] commandArray) {

        echoCommandToLog(commandArray);

        if (nativeCommand_.exec(commandArray) == -1) {
            LOG.error(MYCLASS_NAME + ".runCommand() - Command array execution failed");
            return "";
        } else {
            return nativeCommand_.getCommandOutput();
        }
    }

    /**
     * Remove the specified number of lines from the beginning and end of the provided command output.
     *
     * @param commandOutput to be processed.
     * @param linesToRemoveFromBeginning the number of lines to trim from the beginning of the command output.
     * @param linesToRemoveFromEnd the number of lines to trim from the end of the command output.
     *
     * @return trimmed command output value.
     *
     */
    public static String trimCommandOutput(final String commandOutput, final int linesToRemoveFromBeginning,
                                           final int linesToRemoveFromEnd) {

        if (commandOutput.length() == 0) {
            LOG.warning(MYCLASS_NAME + ".trimCommandOutput() - No command output provided");
            return "";
        }

        String[] commandOutputLines = commandOutput.split("\n");
        // Too few lines give blank output. For example, 3 lines with 1 to skip from the beginning
        // and 2 from the end return "". When both counts are zero, even short output is returned unchanged.
        if (commandOutputLines.length <= linesToRemoveFromBeginning + linesToRemoveFromEnd
                && (linesToRemoveFromBeginning > 0 || linesToRemoveFromEnd > 0)) {
            LOG.warning(MYCLASS_NAME + ".trimCommandOutput() - Command did not provide enough output: " + commandOutput);
            return "";
        } else if (linesToRemoveFromBeginning > 0 || linesToRemoveFromEnd > 0) {
            // The beginning count must be non-negative; at least one line is left between the
            // lines removed from the beginning and those removed from the end.
            StringBuilder s = new StringBuilder(commandOutputLines[linesToRemoveFromBeginning]);
            for (int i=(linesToRemoveFromBeginning+1); i<(commandOutputLines.length - linesToRemoveFromEnd); i++) {
                s.append("\n" + commandOutputLines[i]);
            }
            return s.toString();
        } else {
            return commandOutput;
        }
    }

    /**
     * Echos the command being run to the log. Even though the command is
     * repeated as an argument passed to executable, the command should be
     * echoed so that in the event of an error, there is an associated reference
     * to the command being run.
     *
     * @param command the command being run as a single String.
     */
    private void echoCommandToLog(final String command) {
        // Splitting on single spaces matches the way the String form of runCommand expects its
        // parameters to be separated.
        echoCommandToLog(command.split(" "));
    }

    /**
     * Echos the command being run to the log. Since we mask passwords, we need
     * to handle them as an array of the command (as a single command could have one).
     *
     *
     * @param commandArray an array of commands that will be run.
     */
    private void echoCommandToLog(final String[] commandArray) {

        StringBuilder maskedCommand = new StringBuilder();
        for (int i=0; i<commandArray.length; i++) {

            maskedCommand.append(commandArray[i] + " ");

            // The element after the password parameter is written as asterisks of the same length.
            // For example, "-pw secret" is logged as "-pw ******". If the parameter is the last
            // element, the index passes the end and throws an ArrayIndexOutOfBoundsException.
            if (commandArray[i].equals(passwordParameter_)) {
                i++;
                char[] maskedPassword = new char[commandArray[i].length()];
                Arrays.fill(maskedPassword, '*');
                maskedCommand.append(String.valueOf(maskedPassword) + " ");
            }
        }

        LOG.info(MYCLASS_NAME + ".echoCommandToLog() - command: " + maskedCommand.toString());
    }
}
