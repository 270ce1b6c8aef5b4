// Stand-in replacement of the outside library class com.ibm.tivoli.remoteaccess.WindowsProtocol,
// written from its callers; it hands on to smbj (com.hierynomus.smbj): an SMB2/3 connection and an
// authenticated (NTLM) session with the host.
package com.ibm.tivoli.remoteaccess;

import java.io.IOException;
import java.net.ConnectException;
import java.util.concurrent.TimeUnit;

import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.common.SMBRuntimeException;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;

/** An authenticated SMB session with a Windows host. */
public class WindowsProtocol {

	private final String user;
	private final byte[] password;
	private final String host;
	private final SMBTransportType primaryTransport;
	private final SMBTransportType secondaryTransport;
	private int timeout = 60000;

	private SMBClient client;
	private Connection connection;
	private Session session;

	/**
	 * A session (not yet begun) for the user ("DOMAIN\\user" or "user") on host, over the primary
	 * transport and, if that cannot connect, the secondary one.
	 */
	public WindowsProtocol(String user, byte[] password, String host, SMBTransportType primaryTransport,
			SMBTransportType secondaryTransport) {
		this.user = user;
		this.password = password.clone();
		this.host = host;
		this.primaryTransport = primaryTransport;
		this.secondaryTransport = secondaryTransport;
	}

	/** Timeout in milliseconds for connecting and for each request. */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/** Connects and authenticates, unless a session is already established. */
	public synchronized void beginSession() throws ConnectException, RemoteAccessAuthException {
		if (session != null) {
			return;
		}
		client = new SMBClient(SmbConfig.builder().withTimeout(timeout, TimeUnit.MILLISECONDS)
				.withSoTimeout(timeout, TimeUnit.MILLISECONDS).build());
		try {
			connection = connect();
			int slash = user.indexOf('\\');
			String domain = slash < 0 ? null : user.substring(0, slash);
			String name = user.substring(slash + 1);
			Session begun = connection.authenticate(
					new AuthenticationContext(name, new String(password).toCharArray(), domain));
			if (begun.getSessionContext().isGuest() || begun.getSessionContext().isAnonymous()) {
				begun.close();
				throw new RemoteAccessAuthException("SMB host " + host + " did not accept user " + user
						+ " (guest or anonymous session granted instead)", null);
			}
			session = begun;
		} catch (SMBRuntimeException e) {
			endSession();
			throw new RemoteAccessAuthException("SMB authentication of " + user + " on " + host + " failed: "
					+ e.getMessage(), e);
		} catch (IOException e) {
			endSession();
			if (e instanceof ConnectException) {
				throw (ConnectException) e;
			}
			ConnectException failure = new ConnectException("SMB connection to " + host + " failed: " + e);
			failure.initCause(e);
			throw failure;
		} catch (RemoteAccessAuthException e) {
			endSession();
			throw e;
		}
	}

	private Connection connect() throws IOException {
		try {
			return client.connect(host, primaryTransport.getPort());
		} catch (IOException e) {
			if (secondaryTransport == primaryTransport) {
				throw e;
			}
			return client.connect(host, secondaryTransport.getPort());
		}
	}

	/** Logs off and closes the connection; does nothing when no session is open. */
	public synchronized void endSession() {
		try {
			if (session != null) {
				session.close();
			}
			if (connection != null) {
				connection.close();
			}
		} catch (IOException e) {
			// the connection is closed below whatever the logoff answered
		} finally {
			if (client != null) {
				client.close();
			}
			session = null;
			connection = null;
			client = null;
		}
	}
}
