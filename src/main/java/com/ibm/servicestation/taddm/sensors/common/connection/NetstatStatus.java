/*
 * Reports whether any TCP connection listed by "netstat -nt" has a foreign address ending in a
 * given IP and port. The single-port overload wraps its port in a list and passes it to the list
 * overload. That overload runs the command once through NativeCommand, skips the two header lines
 * and checks each remaining row against every port.
 */
package com.ibm.servicestation.taddm.sensors.common.connection;

import com.collation.platform.logger.LogFactory;
import com.collation.platform.logger.Logger;
import com.ibm.servicestation.taddm.sensors.common.NativeCommand;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;

public class NetstatStatus {
	static final String COPYRIGHT   = "IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright IBM Corp. 2011, 2022";
	
	@SuppressWarnings("unused")
	private final static Class<?> MYCLASS      = MethodHandles.lookup().lookupClass();
	private final static String MYCLASS_NAME = MYCLASS.getSimpleName();
	private static Logger LOG = LogFactory.getLogger(MYCLASS);
	
	public NetstatStatus() {
	}
		
	public static boolean isConnectionActive(String ipAddress, String port) {
		ArrayList<String> portList = new ArrayList<String>();
		portList.add(port);
		return isConnectionActive(ipAddress, portList);
	}
	
	public static boolean isConnectionActive(String ipAddress, ArrayList<String> portList) {
		String commandOutput = getNetstatOutput();
		String[] outputLines = commandOutput.split("\n");
		
		// The first two lines of the netstat output are headers
		for (int i = 2; i < outputLines.length; i++) {
			String currentLine = outputLines[i];
			String[] tokens = currentLine.split("\\s+");
			// A row that does not split into exactly six whitespace-separated columns is logged
			// and skipped, and the scan goes on.
			if (tokens.length != 6) {
				LOG.error("NetstatStatus.isConnectionActive() - Incorrect netstat line: " + currentLine);
			} else {
				String foreignAddress = tokens[4];
				for (int portIndex = 0; portIndex < portList.size(); portIndex++) {
					String testAddress = ipAddress + ":" + portList.get(portIndex);
					if (foreignAddress.endsWith(testAddress)) {
						LOG.debug(MYCLASS_NAME + ".isConnectionActive() - foreign address: " + foreignAddress + "    test address: " + testAddress + " - match found");
						return true;
					}
				}
			}
		}
			
		return false;
	}
	

	private static String getNetstatOutput() {
		NativeCommand nativeCommand = new NativeCommand();
		nativeCommand.exec("netstat -nt");
		return nativeCommand.getCommandOutput();
	}
	
	
}
