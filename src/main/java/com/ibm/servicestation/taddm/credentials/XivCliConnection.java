package com.ibm.servicestation.taddm.credentials;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.taddm.sensors.common.NativeCommand;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.util.stream.Stream;

/**
 * XCLI Connection Support - To support the connection test
 */
public class XivCliConnection {

	final static String COPYRIGHT = "Example Corp Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";
	
	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
	
	private static final String XCLI_DIRECTORY = "/opt/XIVGUI";
	private static final String XCLI_COMMAND = "xcli";
	private static final String XCLI_UID_PARM = "-u";
	private static final String XCLI_PW_PARM = "-p";
	private static final String XCLI_TARGET_PARM = "-m";
	private static final String XCLI_COMMAND_PARM = "-x";
	private static final String XCLI_TARGET = "#TARGET#";
	private static final String XCLI_UID = "#UID#";
	private static final String XCLI_PWD = "#PWD#";
	/**
	 * Tokens are joined by single spaces because getXCLICommandPrefix splits on spaces. Neither
	 * the path nor the flags may contain spaces. The prefix ends with -x, so the subcommand must
	 * follow as the next argument.
	 */
	private static final String XCLI_COMMAND_PREFIX = XCLI_DIRECTORY + File.separator + XCLI_COMMAND + " " + 
												 XCLI_UID_PARM + " " + XCLI_UID + " " + XCLI_PW_PARM + " " + XCLI_PWD  	+ " " +
												 XCLI_TARGET_PARM + " " + XCLI_TARGET + " " + XCLI_COMMAND_PARM;
	
	private static final String XCLI_AUTHENTICATION_ERROR = "LOGIN_FAILURE_USER_FAILED_TO_LOGIN";
	private static final String XCLI_NO_CONNECTION_ERROR = "NO_CONNECTION";
	/**
	 * Matched only as the start of the first output line.
	 */
	private static final String XCLI_COMMAND_SUCCESS = "<XCLIRETURN STATUS=\"SUCCESS\"";

	
	
	/**
	 * Check if the xcli command can connect to the specified target/array and
	 * authenticate with the credentials provided
	 * 
	 * @param target - Array IP address/DNS name
	 * @param user - User name for authentication
	 * @param password - User password for authentication
	 * @return true if the connection and authentication succeeded
	 */
	public static boolean isValidCredentials(String target, String user, String password)
	{

		NativeCommand nativeCommand = new NativeCommand();

		// run version command - simple test for connection and credentials
		String[] command = Stream.concat(Stream.of(getXCLICommandPrefix(target, user, password )), Stream.of("version_get")).toArray(String[]::new); 
		// Only -1 is treated as a failed run. Any other return code falls through to the output
		// checks. Login and connection messages are tested first so they get specific log lines;
		// any other unsuccessful output is caught by isXCLIErrorResponse.
		int rc = nativeCommand.exec(command);
		if(rc == -1){
			logger.info("xcli command failed for user: " + user);
			return false;
		}  
		else if(nativeCommand.getCommandOutput().indexOf(XCLI_AUTHENTICATION_ERROR) != -1){
			logger.info("xcli authentication failed for user: " + user);
			return false;		
		}
		else if(nativeCommand.getCommandOutput().indexOf(XCLI_NO_CONNECTION_ERROR) != -1){
			logger.info("xcli unable to connect");
			return false;		
		}
		else if(isXCLIErrorResponse(nativeCommand.getCommandOutput())){
			logger.info("xcli returned an unexpected error: " + nativeCommand.getCommandOutput());
			return false;		
		}

		/*  didn't turn up any exception conditions,  so assume its good */
		logger.info("xcli authentication for target " + target + " successful for user: " + user );
		// Reached only when the output has at least five lines and starts with the success status.
		return true;

	}
	
	
	
	/**
	 * The response is treated as an error unless it has at least five lines
	 * and the first line reports success.
	 * 
	 * @param response
	 * @return boolean
	 */
	private static boolean isXCLIErrorResponse(String response){
		// split drops trailing empty strings, so blank lines at the end do not count toward the
		// five.
		String[] responseArray = response.split("\n");
		if (responseArray != null && responseArray.length >= 5){
			if (responseArray[0].startsWith(XCLI_COMMAND_SUCCESS)){
				return false;
			}
		}
		// if anything but successful, consider it an error
		return true;
	}
	
	
	/**
	 * Builds the xcli command prefix with the target and credentials filled in, one argument each.
	 *
	 * @param target
	 * @param user
	 * @param password
	 * @return String[]
	 */
	private static String[] getXCLICommandPrefix(String target, String user, String password ){
		// Splitting happens before substitution, so a value containing spaces stays one argument.
		// For example, password "a b" remains a single element.
		String[] prefix = XCLI_COMMAND_PREFIX.split(" ");
		for (int i = 0; i < prefix.length; i++) {
			prefix[i] = prefix[i].replace(XCLI_TARGET, target).replace(XCLI_UID, user).replace(XCLI_PWD, password);
		}
		return prefix;
	}

}
