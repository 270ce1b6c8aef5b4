/*
 * Checks DS6K/DS8K credentials by running the dscli client with the user, password and target as
 * arguments, followed by a listing command, and then reading its output. The argument array is
 * built from a space-separated template whose placeholders are replaced one token at a time. The
 * second output line is matched against message IDs to tell an authentication failure, a bad user
 * name or any other CLI error apart from success. Anything other than a failed exec or a
 * recognized error line counts as valid.
 */
package com.ibm.servicestation.taddm.credentials;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.taddm.sensors.common.NativeCommand;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.util.stream.Stream;

public class Ds6k8kCliConnection {

    static final String COPYRIGHT = "IBM Confidential\n" +
            "Technical Support Appliance" + " Version 2 Release 11 Modification 0\n" +
            "(C) Copyright IBM Corp. 2011, 2022";

    private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
    
    private static final String DSCLI_DIRECTORY = "/opt/ibm/dscli";
    private static final String DSCLI_COMMAND = "dscli";
    private static final String DSCLI_TARGET_PARM = "-hmc1";
    /**
     * Placeholder tokens in the template; each must stay a whole space-delimited token so that the
     * split in getDSCLICommandPrefix keeps it separate.
     */
    private static final String DSCLI_TARGET = "#TARGET#";
    private static final String DSCLI_UID = "#UID#";
    private static final String DSCLI_PWD = "#PWD#";

    private static final String DSCLI_UID_PARM = "-user";
    private static final String DSCLI_PWD_PARM = "-passwd";

    /**
     * With / as the separator this expands to /opt/ibm/dscli/dscli -user #UID# -passwd #PWD# -hmc1
     * #TARGET#, giving seven tokens.
     */
    private static final String DSCLI_COMMAND_PREFIX = DSCLI_DIRECTORY + File.separator +
            DSCLI_COMMAND + " " +
            DSCLI_UID_PARM + " " + DSCLI_UID + " " +
            DSCLI_PWD_PARM + " " + DSCLI_PWD + " " +
            DSCLI_TARGET_PARM + " " + DSCLI_TARGET;

    // DSCLI error messages
    // Authentication failed
    private static final String DSCLI_AUTHENTICATION_ERROR = "CMUC00190E";
    // Invalid user name
    private static final String DSCLI_AUTHENTICATION_ERROR_INCORRECT_USER_NAME = "CMUC00191E";

    /**
     * Also returns true when the output is empty or has only one line, because
     * isDSCLIErrorResponse needs a second line to report any error.
     */
    public static boolean isValidCredentials(String target, String user, String password) {
        // Construct the command to determine if credentials are valid
        NativeCommand nativeCommand = new NativeCommand();
        // The seven prefix tokens and lssu -fmt delim are joined into one ten-element argument
        // array.
        if (nativeCommand.exec(Stream.concat(Stream.of(getDSCLICommandPrefix(target, user, password)),
                Stream.of("lssu", "-fmt", "delim")).toArray(String[]::new)) == -1) {
            logger.debug("dscli command failed for user: " + user);
            return false;
        }

        // Check if authentication failed
        if (isDSCLIErrorResponse(nativeCommand.getCommandOutput(), DSCLI_AUTHENTICATION_ERROR)) {
            logger.info("dscli authentication failed for user: " + user);
            return false;
        }

        // Check if valid user name
        if (isDSCLIErrorResponse(nativeCommand.getCommandOutput(),
                DSCLI_AUTHENTICATION_ERROR_INCORRECT_USER_NAME)) {
            logger.info("dscli authentication failed for invalid user: " + user);
            return false;
        }

        // Check for other errors
        if (isDSCLIErrorResponse(nativeCommand.getCommandOutput())) {
            // Catches any other ID matching CM, seven characters, then E. It is checked last
            // because the two specific IDs also match this pattern and are only separated out to
            // log a more precise reason.
            logger.info("dscli returned an unexpected error: " + nativeCommand.getCommandOutput());
            return false;
        }

        logger.info("dscli authentication for target " + target + " successful for user: " + user);
        return true;
    }

    // one argument each, so that a value with spaces stays one argument
    private static String[] getDSCLICommandPrefix(String target, String user, String password) {
        // Splitting the template before substituting keeps each value as one argument even if it
        // contains spaces; for example, the password a b stays a single element.
        String[] prefix = DSCLI_COMMAND_PREFIX.split(" ");
        for (int i = 0; i < prefix.length; i++) {
            prefix[i] = prefix[i].replace(DSCLI_TARGET, target).replace(DSCLI_UID, user)
                    .replace(DSCLI_PWD, password);
        }
        return prefix;
    }

    private static boolean isDSCLIErrorResponse(String response, String messageID) {
        // Splits on \n only; with \r\n endings the second line keeps a trailing \r, which does not
        // affect its first ten characters.
        String[] responseArray = response.split("\n");
        // The message ID, if any, is expected on the second line
        if (responseArray.length < 2) {
            return false;
        }
        // Check if message id is at the beginning of the second line. Message ID
        // length is 10
        if (responseArray[1].length() < 10) {
            return false;
        }
        // messageID is used as a regular expression against exactly ten characters. Literal IDs
        // therefore match only themselves, while the dots in the generic pattern match any
        // character; for example, CMUC00234E matches the generic pattern.
        return responseArray[1].substring(0, 10).matches(messageID);
    }

    private static boolean isDSCLIErrorResponse(String response) {
        return isDSCLIErrorResponse(response, "CM.......E");
    }


}
