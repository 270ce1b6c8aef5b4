package com.ibm.servicestation.taddm.credentials;

import com.ibm.servicestation.logging.Log;
import com.ibm.tivoli.remoteaccess.RemoteAccessAuthException;
import com.ibm.tivoli.remoteaccess.SMBTransportType;
import com.ibm.tivoli.remoteaccess.WindowsProtocol;

import java.lang.invoke.MethodHandles;
import java.net.ConnectException;

/**
 * This will connect with the device at the given target address.
 * This will determine if the credential is correct and works.
 *
 */
public class WindowsSession {
   static final String COPYRIGHT =
         "IBM Confidential\n" + 
         "Technical Support Appliance Version 2 Release 11 Modification 0\n" + 
         "(C) Copyright IBM Corp. 2011, 2022";
         
	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	WindowsProtocol windowsProtocol_ = null;

	public WindowsSession() {
	}

	/**
	 * Tries to establish a Windows session with the device at the given address.
	 * This will determine if the credential is correct and works.
	 *
	 * @param 		userName,  the user name
	 * @param 		password,  the password
	 * @param 		ipAddress, the IP address of the device
	 * @return        true if able to connect, else false
	 */
	public boolean authenticate(String userName, String password, String ipAddress) {

		boolean connected_ = false;

		windowsProtocol_ = 
				new WindowsProtocol(userName, password.getBytes(), ipAddress, SMBTransportType.WINDOWS_NATIVE_SMB, SMBTransportType.WINDOWS_NATIVE_SMB);
		// 1000 * 90 = 90 000 ms.
		int timeout = 1000 * 90;   //90 seconds
		windowsProtocol_.setTimeout(timeout);  

		try {
			// Establishes a session (if not already established).
			windowsProtocol_.beginSession();
			logger.debug("WindowsSession.authenticate() - Connection successful for user: " + userName);
			connected_ = true;
		} catch (ConnectException e) {
			logger.error("WindowsSession.authenticate() - Connect exception: " + e);
			// Clears windowsProtocol_, so a later endSession call does nothing.
			endSession();
		} catch (RemoteAccessAuthException e) {
			logger.error("WindowsSession.authenticate() - Unable to authenticate: " + e);
			endSession();
		}

		return connected_;
	}

	/**
	 * After a successful authenticate, the session stays open until the caller calls this.
	 */
	public void endSession() {
		if (windowsProtocol_ != null) {
			logger.debug("WindowsSession.endSession() - Ending windows session");
			windowsProtocol_.endSession();
			windowsProtocol_ = null;
		}
	}

}
