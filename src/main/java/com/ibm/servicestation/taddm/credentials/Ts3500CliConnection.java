/*
 * Validates credentials for a tape library by running the TS3500CLI jar as taddmusr through sudo
 * with the viewLibraryVPD command and checking the header line it prints. If the first run fails
 * for any reason, isValidCredentials retries with key stores from CertificateStoreManager. It
 * tries the one the manager reports as existing first, then each stored key store in turn until a
 * run succeeds. runCommand judges each run by its exit value and isValidHeader, and
 * getCommandWithKeyStore appends the key store file and password to the base arguments built by
 * generateCommand.
 */
package com.ibm.servicestation.taddm.credentials;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.taddm.sensors.common.NativeCommand;
import com.ibm.servicestation.taddm.sensors.common.certificates.CertificateStoreManager;
import com.ibm.servicestation.taddm.sensors.common.certificates.KeyStoreInfo;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.Arrays;
import java.util.Iterator;

public class Ts3500CliConnection {

    static final String COPYRIGHT =
    		"Acme Confidential\n"
    		+ "Technical Support Appliance Version 2 Release 11 Modification 0\n"
    		+ "(C) Copyright Acme Inc. 2011, 2022";

    // Logging.
    private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
    
    // CLI jar and associated parameters.
    private static final String TSA_LIB_DIRECTORY = "/opt/ibm/servicestation/tsa.war/WEB-INF/lib";
    private static final String TS3500CLI_COMMAND_JAR = "TS3500CLI.jar";
    private static final String TS3K_CLI_TARGET_PARM = "-a";
    private static final String TS3K_CLI_UID_PARM = "-u";
    private static final String TS3K_CLI_PWD_PARM = "-p";
    private static final String TS3K_CLI_TIMEOUT_PARM = "-t";
    /**
     * Key store flags are not in the template; getCommandWithKeyStore appends them only on the
     * retries.
     */
    private static final String TS3K_CLI_KEY_STORE_PARM = "-k";
    private static final String TS3K_CLI_KEY_STORE_PWD_PARM = "-s";

    // Parameter place holders.
    private static final String TS3K_CLI_COMMAND = "#COMMAND#";
    private static final String TS3K_CLI_TARGET = "#TARGET#";
    private static final String TS3K_CLI_UID = "#UID#";
    private static final String TS3K_CLI_PWD = "#PWD#";
    private static final String TS3K_CLI_TIMEOUT = "#TIMEOUT#";

    // The Generic CLI Command Format for the TS3500
    private static final String TS3500CLI_COMMAND_FORMAT = "sudo -u taddmusr java -jar " + TSA_LIB_DIRECTORY + File.separator + TS3500CLI_COMMAND_JAR + " --" + TS3K_CLI_COMMAND + " " + TS3K_CLI_TARGET_PARM + " " + TS3K_CLI_TARGET + " " + TS3K_CLI_UID_PARM + " " + TS3K_CLI_UID + " " + TS3K_CLI_PWD_PARM + " " + TS3K_CLI_PWD + " " + TS3K_CLI_TIMEOUT_PARM + " " + TS3K_CLI_TIMEOUT;

	/* Checks the given credentials against the library.
	 * 
	 * @param user   User name.
	 * @param password   Password.
	 * @param destination IP address.
	 * @param tlsProtocol Supported TLS protocol preference
	 * @return Whether credential is good or not.
	 */
    public static boolean isValidCredentials(String user, String password, String destination, String tlsProtocol) {
        NativeCommand nativeCommand = new NativeCommand();
        String[] command = generateCommand(destination, "viewLibraryVPD", user, password, TS3500CLI_COMMAND_FORMAT);
        // This first attempt carries no key store arguments.
        boolean result = runCommand(nativeCommand, command, user);
        if (!result) { 
	    	// Handle certificates if there are any.
	    	CertificateStoreManager storeManager = null;
	    	try {
	    		// tlsProtocol is used only here, for the certificate store, not on the CLI command
	    		// line; failing to create the store ends the check as invalid.
	    		storeManager = new CertificateStoreManager(destination, "Ts3500Sensor", tlsProtocol);   						
	    	} catch (IOException e1) {
	    		logger.error("StorageCredentialTest.verifyTs3500Credentials() - Error occurred : " + e1);
	    		return false;
	    	}
			if (storeManager.keyStoreExists()) {
				// Use existing key store if exists.
				KeyStoreInfo keyStoreInfo = storeManager.getKeyStoreInfo();
				// Each retry starts from the original command array, so key store arguments never
				// pile up across attempts.
				String[] ts3500Command = getCommandWithKeyStore(command, keyStoreInfo);
				result = runCommand(nativeCommand, ts3500Command, user);
			}
			if (!result) {
				// Move on to use stored keystores.
				Iterator<KeyStoreInfo> storeIterator =  storeManager.iterator();
				// The first successful key store ends the loop, and an exception for one entry is
				// logged before the next is tried. If none work, or there are none, result stays
				// false.
				while(storeIterator.hasNext()) {
					try {
						KeyStoreInfo ksInfo = storeIterator.next();
						String[] ts3500Command = getCommandWithKeyStore(command, ksInfo);
					    result = runCommand(nativeCommand, ts3500Command, user);					
					    if (result) {
					    	break;
					    }								
					} catch (Exception e) {
						logger.info("StorageCredentialTest.verifyTs3500Credentials() - Error occurred while creating key store: " + e);
					}
				}
			}
        }
        return result;
    }

    private static boolean runCommand(NativeCommand nativeCommand, String[] command, String user) {
    	// The same NativeCommand is reused for every attempt, and its output is read right after
    	// each exec.
    	boolean result = true;
    	int exitValue = nativeCommand.exec(command);
        if ( exitValue == -1 ) {
        	logger.debug("StorageCredentialTest.runTs3500Command() - TS3500CLI command failed for user: " + user);
        	result = false;
        } else if ( !isValidHeader(nativeCommand.getCommandOutput())) {
        	logger.debug("StorageCredentialTest.runTs3500Command() - TS3500CLI authentication failed for user: " + user);
        	result = false;
        } 
        return result;
	}

	private static String[] getCommandWithKeyStore(String[] command, KeyStoreInfo keyStoreInfo) {
		// Four slots are added, so the 15 base arguments become 19, ending in -k, the key store
		// file, -s and its password.
		String[] args = Arrays.copyOf(command, command.length + 4);
		args[command.length] = TS3K_CLI_KEY_STORE_PARM;
		args[command.length + 1] = keyStoreInfo.getKeyStoreFile();
		args[command.length + 2] = TS3K_CLI_KEY_STORE_PWD_PARM;
		args[command.length + 3] = keyStoreInfo.getKeyStorePassword();
		return args;
	}

	private static boolean isValidHeader(String commandOutput) {
        if ( commandOutput.length() == 0 ) { 
            return(false); 
        }
        String[] lines = commandOutput.split("\n");
        // Only the first line is checked; output with no newline is treated as a single header
        // line.
        String header = lines[0];
        
        logger.debug("StorageCredentialTest.isValidViewLibraryVpdHeader() - Ts3500CLI command header line: " + header);
        
        // All five labels must be present, but their order is not checked, and Media Type is
        // matched without a trailing comma.
        if (header.contains("Location, ") &&
        	header.contains("Machine Type, ") &&
        	header.contains("Model, ") &&
        	header.contains("Serial Number, ") &&
        	header.contains("Media Type")) {
        	return(true);
        }
        
        return(false);
	}

	/**
	 * The template is split on single spaces before filling, so each filled value stays one
	 * argument even if it holds spaces; the timeout is 60 × 1000 = 60000 milliseconds.
	 */
	private static String[] generateCommand(String target, String command, String user, String password, String commandFormat) {
        int connectTimeoutMilliseconds = 0;
        String connectTimeoutMillisecondsString = null;
        
        // TODO: May want to externalize this.
        int defaultConnectTimeout = 60;
        connectTimeoutMilliseconds = defaultConnectTimeout * 1000;

        // Timeout should be in milliseconds.
        connectTimeoutMillisecondsString = Integer.toString(connectTimeoutMilliseconds);

        // Place the data into the command, one argument each.
        String[] args = commandFormat.split(" ");
        for (int i = 0; i < args.length; i++) {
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
