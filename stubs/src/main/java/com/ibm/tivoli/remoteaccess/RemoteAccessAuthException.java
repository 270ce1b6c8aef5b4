// Stand-in replacement of the outside library class com.ibm.tivoli.remoteaccess.RemoteAccessAuthException,
// written from its callers; it carries the authentication failures that smbj (SMB) and sshj (SSH)
// report to WindowsProtocol and SSHProtocol.
package com.ibm.tivoli.remoteaccess;

/** The remote host refused the given credentials. */
public class RemoteAccessAuthException extends Exception {

	private static final long serialVersionUID = 1L;

	public RemoteAccessAuthException(String message, Throwable cause) {
		super(message, cause);
	}
}
