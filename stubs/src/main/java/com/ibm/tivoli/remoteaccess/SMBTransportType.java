// Stand-in replacement of the outside library class com.ibm.tivoli.remoteaccess.SMBTransportType,
// written from its callers; WindowsProtocol hands each transport's port on to smbj
// (com.hierynomus.smbj).
package com.ibm.tivoli.remoteaccess;

/** How an SMB session reaches a Windows host. */
public enum SMBTransportType {

	/** SMB directly over TCP (no NetBIOS), port 445. */
	WINDOWS_NATIVE_SMB(445);

	private final int port;

	SMBTransportType(int port) {
		this.port = port;
	}

	/** The TCP port of this transport. */
	int getPort() {
		return port;
	}
}
