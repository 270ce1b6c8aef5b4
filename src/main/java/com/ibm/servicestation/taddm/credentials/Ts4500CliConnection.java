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

/**
 * For a TS4500 the CLI command viewLibraryVPD also validates the credentials.  This class uses that and associated method
 * to determine if the given credentials are valid for this device.
 */

public class Ts4500CliConnection {
   static final String COPYRIGHT =
         "IBM Confidential\n" + 
         "Technical Support Appliance Version 2 Release 11 Modification 0\n" + 
         "(C) Copyright IBM Corp. 2011, 2022";
         
	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
	private static final String TSA_LIB_DIRECTORY = "/opt/ibm/servicestation/tsa.war/WEB-INF/lib" ;

	//    Credential Validation using the CLI
	//
	//	  To validate credentials, the “viewLibraryVPD” command is used.  It is on the 
	//	  next few lines.
	//
	//	  			sudo -u taddmusr java -jar /opt/ibm/servicestation/tsa.war/WEB-INF/lib/TS4500CLI.jar -ip <target> -u admin -p 
	//	            password viewLibraryVPD
	//
	//	  If the credentials are valid the first record of the output will contain the following column headers.
	//
	//	    		Location Machine Type   Model     Serial Number Media Type
	//

	private static final String TS4500CLI_COMMAND_JAR = "TS4500CLI.jar";
	private static final String TS4500CLI_UID_PARM = "-u";
	private static final String TS4500CLI_PWD_PARM = "-p";
	private static final String TS4500CLI_TARGET_PARM = "-ip";
	private static final String TS4500CLI_SSL_PARM = "--ssl";

	private static final String TS4500CLI_COMMAND = "#COMMAND#";
	private static final String TS4500CLI_TARGET = "#TARGET#";
	private static final String TS4500CLI_UID = "#UID#";
	private static final String TS4500CLI_PWD = "#PWD#";

	/**
	 * Expands to "sudo -u taddmusr java -jar <lib>/TS4500CLI.jar -ip #TARGET# -u #UID# -p #PWD#
	 * --#COMMAND#". The CLI command therefore follows "--", as in "--viewLibraryVPD".
	 */
	private static final String TS4500CLI_COMMAND_FORMAT = 
			new StringBuilder().append("sudo -u taddmusr java -jar ").append(TSA_LIB_DIRECTORY).append(File.separator)
			.append(TS4500CLI_COMMAND_JAR).append(" ").append(TS4500CLI_TARGET_PARM).append(" ").append(TS4500CLI_TARGET).append(" ").append(TS4500CLI_UID_PARM).append(" ").append(TS4500CLI_UID).append(" ").append(TS4500CLI_PWD_PARM).append(" ").append(TS4500CLI_PWD).append(" --").append(TS4500CLI_COMMAND).toString();


	/**
	 * Invokes a TS4500 CLI Command with the supplied UID and PWD against the supplied destination.
	 *
	 * @param 		user,        the user name
	 * @param 		password,    the password
	 * @param 		destination, the IP address of the device
	 * @param 		tlsProtocol, the TLS protocol used for the certificate store
	 * @return        true if able to connect, else false
	 */
	public static boolean isValidCredentials(String user, String password, String destination, String tlsProtocol) {
		// One NativeCommand is reused for every attempt, so getCommandOutput always reflects the
		// most recent exec.
		NativeCommand nativeCommand = new NativeCommand();
		boolean result;

		// The default command to run
		String[] command = generateCommand(destination, "viewLibraryVPD", user, password);

		// run command with no parameters
		result = runCommand(nativeCommand, command, user);
		
		// Check to see if key store exists
		if(result == false) {
			CertificateStoreManager storeManager = null;
			try {
				// A failure here returns false at once, skipping both the key store attempts and
				// the final --ssl attempt.
				storeManager = new CertificateStoreManager(destination, "Ts4500Sensor", tlsProtocol);
			} catch (IOException e) {
				logger.error("isValidCredentials() - Error occurred : " + e);
				return false;
			}

			// check default key store location
			if (storeManager.keyStoreExists() == true) {
				KeyStoreInfo keyStoreInfo = storeManager.getKeyStoreInfo();
				// getCommandWithKeyStore runs the CLI once as a probe, so each key store attempt
				// executes the CLI twice.
				String[] ts4500Command = getCommandWithKeyStore(command, keyStoreInfo);
				result = runCommand(nativeCommand, ts4500Command, user);
			}
	
			// loop through all the other key store files to see if you can run the command
			if (result == false) {
				Iterator<KeyStoreInfo> storeIterator = storeManager.iterator();
				// Stops at the first key store whose run yields a valid header. An exception for
				// one store is logged, and the loop moves on to the next.
				while (storeIterator.hasNext()) {
					try {
						KeyStoreInfo ksInfo = storeIterator.next();
						String[] ts4500Command = getCommandWithKeyStore(command, ksInfo);
						result = runCommand(nativeCommand, ts4500Command, user);
						if (result == true) break;
					} catch (Exception e) {
						logger.info("isValidCredentials() - Error occurred while creating key store: " + e);
					}
				}
			}
		}

		// check with --ssl and without keystore
		if(result == false) {
			// Built from the plain command, so exactly one --ssl is inserted, before the CLI
			// command.
			command = withSsl(command);
			result = runCommand(nativeCommand, command, user);
			logger.debug("isValidCredentials() - run command with --ssl parameter: " + sanitizeCommand(command) + nativeCommand.getCommandOutput());
		}

		return result;
	}

	private static boolean runCommand(NativeCommand nativeCommand, String[] command, String user) {
		boolean result = true;
		// check header to determine if connection successful
		if (nativeCommand.exec(command) == -1) {
			logger.debug("runCommand() - TS4500CLI command failed: " + sanitizeCommand(command));
			result = false;
		}
		else if (isValidHeader(nativeCommand.getCommandOutput()) == false) {
			// unexpected header - invalid credentials
			logger.debug("runCommand() - TS4500CLI authentication failed: " + sanitizeCommand(command) + nativeCommand.getCommandOutput());
			result = false;
		}
		return result;
	}

	public static String[] getCommandWithKeyStore(String[] command, KeyStoreInfo keyStoreInfo) {

		String[] sslCommand = withSsl(command);
		NativeCommand nativeCommand = new NativeCommand();
		nativeCommand.exec(sslCommand);
		// Any output containing "ERROR" keeps the plain command; otherwise the --ssl form is
		// returned.
		if (!nativeCommand.getCommandOutput().contains("ERROR")) command = sslCommand;
		logger.debug("getCommandWithKeyStore() - command: " + sanitizeCommand(command));	
		return command;
	}

	// the command with --ssl before the CLI command, its last argument
	private static String[] withSsl(String[] command) {
		String[] sslCommand = Arrays.copyOf(command, command.length + 1);
		// The array grows by one element. [..., "-p", pwd, "--viewLibraryVPD"] becomes [..., "-p",
		// pwd, "--ssl", "--viewLibraryVPD"].
		sslCommand[command.length - 1] = TS4500CLI_SSL_PARM;
		sslCommand[command.length] = command[command.length - 1];
		return sslCommand;
	}

	public static boolean isValidHeader(String commandOutput) {
		// Empty output is rejected here, before the split.
		if (commandOutput.length() == 0) return false;
		String[] lines = commandOutput.split("\n");
		// do not trim header line - must be space separated
		String header = lines[0];
		logger.debug("isValidHeader() - TS4500CLI command header line: " +  header);
		// 	check first 5 columns in header
		if (header.contains("Location") && header.contains("Machine Type") && header.contains("Model") && header.contains("Serial Number") && header.contains("Media Type")) return true;
		return false;
	}

	// one argument each, so that a value with spaces stays one argument
	public static String[] generateCommand(String target, String command, String user, String password) {
		// Split before substitution, so each placeholder is one element. The result has 13
		// elements, with the password at index 11 and the CLI command last.
		String[] args = TS4500CLI_COMMAND_FORMAT.split(" ");
		for (int i = 0; i < args.length; i++) {
			args[i] = args[i].replace(TS4500CLI_TARGET, target).replace(TS4500CLI_UID, user).replace(
					TS4500CLI_PWD, password).replace(TS4500CLI_COMMAND,
							command);
		}
		return args;
	}

	// the password by its place in the format, in case a value is "-p"
	private static String sanitizeCommand(String[] command) {
		String[] sanitized = command.clone();
		// Index 11 holds for arrays from generateCommand, and also after withSsl, because withSsl
		// inserts only after the password.
		sanitized[Arrays.asList(TS4500CLI_COMMAND_FORMAT.split(" ")).indexOf(TS4500CLI_PWD)] = "xxxx";
		return String.join(" ", sanitized);
	}

}
