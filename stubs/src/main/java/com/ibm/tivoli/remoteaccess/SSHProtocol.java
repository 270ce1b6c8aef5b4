// Stand-in replacement of the outside library class com.ibm.tivoli.remoteaccess.SSHProtocol, written
// from its callers; it hands on to sshj (net.schmizz.sshj): an SSH connection with password login.
package com.ibm.tivoli.remoteaccess;

import java.io.IOException;
import java.net.ConnectException;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.transport.verification.PromiscuousVerifier;
import net.schmizz.sshj.userauth.UserAuthException;

/** An SSH session on port 22 logged in with a user name and password. */
public class SSHProtocol {

	private final String user;
	private final byte[] password;
	private final String host;
	private int timeout = 60000;

	private SSHClient client;

	/** A session (not yet begun) for the user on host. */
	public SSHProtocol(String user, byte[] password, String host) {
		this.user = user;
		this.password = password.clone();
		this.host = host;
	}

	/** Timeout in milliseconds for connecting and for each reply. */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Connects (accepting the host's key, as a first contact with a device must) and logs in with
	 * the password, unless the session is already begun.
	 */
	public synchronized void beginSession() throws ConnectException, RemoteAccessAuthException {
		if (client != null && client.isAuthenticated()) {
			return;
		}
		SSHClient ssh = new SSHClient();
		ssh.addHostKeyVerifier(new PromiscuousVerifier());
		ssh.setConnectTimeout(timeout);
		ssh.setTimeout(timeout);
		try {
			ssh.connect(host);
			ssh.authPassword(user, new String(password).toCharArray());
			client = ssh;
		} catch (UserAuthException e) {
			close(ssh);
			throw new RemoteAccessAuthException("SSH login of " + user + " on " + host + " failed: "
					+ e.getMessage(), e);
		} catch (IOException e) {
			close(ssh);
			if (e instanceof ConnectException) {
				throw (ConnectException) e;
			}
			ConnectException failure = new ConnectException("SSH connection to " + host + " failed: " + e);
			failure.initCause(e);
			throw failure;
		}
	}

	private static void close(SSHClient ssh) {
		try {
			ssh.disconnect();
		} catch (IOException e) {
			// already broken; nothing more to release
		}
	}
}
