/*
 * Checks SVC/V7000 credentials by logging in over SSH with a key file and running one lssystem
 * command. A null user, address or key path is rejected before any connection is made. The
 * credentials count as valid only when the command produced output that lacks the
 * authorization-failure message. Every failure is logged and returned as false rather than thrown.
 */
package com.ibm.servicestation.taddm.credentials;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.taddm.sensors.communications.SshCommandRunner;

import java.lang.invoke.MethodHandles;

public class SvcAndV7000Connection {

    static final String COPYRIGHT =
            "IBM Confidential\n" +
            "Technical Support Appliance Version 2 Release 11 Modification 0\n" +
            "(C) Copyright IBM Corp. 2011, 2022";

    private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    private static final String SVC_COMMAND = "svcinfo lssystem -delim : ";
    /**
     * Marks a key rejection that is reported inside the command output, where runCommand itself
     * returns normally.
     */
    private static final String AUTH_FAILED = "Authorization has failed because the private key is not valid";


    /**
     * Validate the SVC/V7000 credentials, by attempting to logon to the SVC and issue a command.
     *
     * @param username user name to log on with
     * @param ipAddress address of the SVC/V7000
     * @param keyPath path of the SSH key file
     * @param keyPassphrase passphrase for key
     * 
     * @return true if the credentials verified, false if not
     */
    public static boolean isValidCredentials(String username, String ipAddress, String keyPath, String keyPassphrase) {

        SshCommandRunner cmdRunner = null;
        boolean verified = false;

        if (username == null) {
            logger.error("Unable to verify SVC/V7000 credentials: user name is null.");
            return false;
        }

        if (ipAddress == null) {
            logger.error("Unable to verify SVC/V7000 credentials: IP address is null.");
            return false;
        }
        
        if (keyPath == null) {
            logger.error("Unable to verify SVC/V7000 credentials: key path is null.");
            return false;
        }

        logger.debug("SVC/V7000 credentials will be verified (" + username + "@" + ipAddress + ")...");

        try {
            String commandOutput = null;
            cmdRunner = new SshCommandRunner();
            cmdRunner.setUser(username);
            cmdRunner.setAddressString(ipAddress);
            cmdRunner.setSshKeyFile(keyPath);
            // A null or empty passphrase is never passed on, so the key is used as if it had no
            // passphrase.
            if (keyPassphrase != null && keyPassphrase.length() > 0) {
                cmdRunner.setSshKeyPassphrase(keyPassphrase);
            }

            cmdRunner.runCommand(SVC_COMMAND);
            commandOutput = cmdRunner.getCommandOutput();
            // For example, output that contains AUTH_FAILED gives false even though the command
            // ran without an exception, and null output also gives false.
            verified = (commandOutput != null) && (! commandOutput.contains(AUTH_FAILED));

        } catch (Throwable t) {
            logger.error("SVC/V7000 credentials verification: unable to connect to SSH - " + t);

        } finally {
            // Any exception from close is swallowed, including the one raised when construction
            // failed and cmdRunner is still null, so verified keeps the value computed above.
            try {
                cmdRunner.close();
            } catch (Exception e) { 
            }
        }

        if (!verified) 
            logger.warn("SVC/V7000 credentials verification failed (" + username + "@" + ipAddress + ").");
        else 
            logger.debug("SVC/V7000 credentials verification succeeded (" + username + "@" + ipAddress + ").");
        
        return verified;
    }
}
