/*
 * Validates a user name and password for a tape library by running the TS3310CLI jar as taddmusr
 * through sudo and examining what it prints. isValidCredentials fills the command template through
 * generateCommand with the viewLibraryFirmwareLevel command and runs it with NativeCommand. It
 * accepts the credentials only when the exit value is not -1 and isValidOutput finds the expected
 * text.
 */
package com.ibm.servicestation.taddm.credentials;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.taddm.sensors.common.NativeCommand;

import java.io.File;
import java.lang.invoke.MethodHandles;

public class Ts3310CliConnection {

    static final String COPYRIGHT =
    		"Acme Confidential\n"
    		+ "Technical Support Appliance Version 2 Release 11 Modification 0\n"
    		+ "(C) Copyright Acme Inc. 2011, 2022";
    
    // Logging.
    private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());	

	  // CLI jar and associated parameters.
	  private static final String TSA_LIB_DIRECTORY = "/opt/ibm/servicestation/tsa.war/WEB-INF/lib";
	  private static final String TS3310CLI_COMMAND_JAR  = "TS3310CLI.jar";
	  private static final String TS3K_CLI_TARGET_PARM   = "-a";
	  private static final String TS3K_CLI_UID_PARM      = "-u";
	  private static final String TS3K_CLI_PWD_PARM      = "-p";
	  private static final String TS3K_CLI_TIMEOUT_PARM  = "-t";

	  // Parameter place holders.
	  private static final String TS3K_CLI_COMMAND       = "#COMMAND#";
	  private static final String TS3K_CLI_TARGET        = "#TARGET#";
	  private static final String TS3K_CLI_UID           = "#UID#";
	  private static final String TS3K_CLI_PWD           = "#PWD#";
	  private static final String TS3K_CLI_TIMEOUT       = "#TIMEOUT#";

	  // The CLI command format for the TS3310.
	  private static final String TS3310CLI_COMMAND_FORMAT = "sudo -u taddmusr java -jar " + TSA_LIB_DIRECTORY + File.separator + TS3310CLI_COMMAND_JAR + " --" + TS3K_CLI_COMMAND + " " + TS3K_CLI_TARGET_PARM + " " + TS3K_CLI_TARGET + " " + TS3K_CLI_UID_PARM + " " + TS3K_CLI_UID + " " + TS3K_CLI_PWD_PARM + " " + TS3K_CLI_PWD + " " + TS3K_CLI_TIMEOUT_PARM + " " + TS3K_CLI_TIMEOUT;
	  
	/* Checks the given credentials against the library.
	 * 
	 * @param user   User name.
	 * @param password   Password.
	 * @param destination IP address.
	 * @return Whether credential is good or not.
	 */
    public static boolean isValidCredentials(String user, String password, String destination) {
    	NativeCommand nativeCommand = new NativeCommand();
    	// generateCommand returns an argument array rather than one string, so NativeCommand
    	// receives each argument separately.
    	int exitValue = nativeCommand.exec(generateCommand(destination, "viewLibraryFirmwareLevel", user, password, TS3310CLI_COMMAND_FORMAT));
        if ( exitValue == -1 ) {
        	logger.debug("TS3310CLI command failed for user: " + user);
            return(false);
        }
        if ( !isValidOutput(nativeCommand.getCommandOutput())) {
        	logger.debug("TS3310CLI authentication failed for user: " + user);
            return(false);
        }

        return(true);
    }
    
    public static boolean isValidOutput(String commandOutput) {
        // Empty output means the CLI printed nothing, which counts as failure.
        if ( commandOutput.length() == 0 ) { 
            return(false); 
        }
        
        logger.debug("StorageCredentialTest.isValidViewLogicalLibrariesHeader() - Ts3310CLI output: " + commandOutput);
        
        // Both markers must appear somewhere in the output; either one alone is rejected.
        if (commandOutput.contains("IBM Serial Number:") && commandOutput.contains("3576-")) {
        	return(true);
        }
        
        return(false);
    }
    
    /**
     * The template is split on single spaces before the placeholders are filled, so a value
     * holding spaces, such as the password a b, stays one argument. The template yields 15
     * arguments, from sudo to the timeout value, and the jar path must contain no spaces for that
     * count to hold.
     */
    private static String[] generateCommand(String target, String command, String user, String password, String commandFormat) {
        int connectTimeoutMilliseconds = 0;
        String connectTimeoutMillisecondsString = null;
        
          // TODO: May want to externalize this.
          int defaultConnectTimeout = 60;
          // 60 seconds times 1000 gives 60000, passed after -t.
          connectTimeoutMilliseconds = defaultConnectTimeout * 1000;

        // Timeout should be in milliseconds.
        connectTimeoutMillisecondsString = Integer.toString(connectTimeoutMilliseconds);

        // Place the data into the command, one argument each.
        String[] args = commandFormat.split(" ");
        for (int i = 0; i < args.length; i++) {
            // Each argument goes through every replacement in turn; --#COMMAND# becomes
            // --viewLibraryFirmwareLevel when called from isValidCredentials.
            args[i] = args[i]
                .replace(TS3K_CLI_TARGET, target)
                .replace(TS3K_CLI_UID, user)
                .replace(TS3K_CLI_PWD, password)
                .replace(TS3K_CLI_COMMAND, command)
                .replace(TS3K_CLI_TIMEOUT, connectTimeoutMillisecondsString);
        }
        return args;
    }
}
