/*
 * Opens an sshj client from the fields of CommandRunnerBase (address, port, user, password, key
 * file and passphrase) and runs one command at a time on it, gathering standard output into
 * commandOutput_. runCommand connects on its own while client_ is null, and close disconnects and
 * clears client_, so a later command reconnects. A daemon Timer interrupts the calling thread when
 * a command outlasts its timeout. Command arrays and file copies always throw IOException.
 */
package com.ibm.servicestation.taddm.sensors.communications;

import com.collation.platform.logger.LogFactory;
import com.collation.platform.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.lang.invoke.MethodHandles;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import net.schmizz.sshj.DefaultConfig;
import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.connection.channel.direct.Session;
import net.schmizz.sshj.transport.verification.PromiscuousVerifier;
import net.schmizz.sshj.userauth.UserAuthException;
import net.schmizz.sshj.userauth.keyprovider.KeyProvider;

/**
 * Runs commands over SSH with the sshj library. With an SSH key the key is tried
 * first, then the password if one is set. Commands connect first when needed.
 */
public class SshCommandRunner extends CommandRunnerBase {

	private static final Class<?> MYCLASS = MethodHandles.lookup().lookupClass();
	private static final String MYCLASS_NAME = MYCLASS.getSimpleName();
	private static Logger LOG = LogFactory.getLogger(MYCLASS);

	private static final int DEFAULT_PORT = 22;
	private static final int CONNECT_TIMEOUT_MS = 30000;
	protected static final int DEFAULT_COMMAND_TIMEOUT = 120;

	protected SSHClient client_;

	@Override
	public void connect() throws IOException {
		// client_ is set only after authentication succeeds, so a failed connect leaves it null
		// and can be retried.
		if (client_ != null) {
			throw new IOException("Already connected");
		}
		if (addressString_ == null) {
			throw new IOException("Address required");
		}
		if (user_ == null) {
			throw new IOException("User required");
		}
		if (password_ == null && sshKeyFile_ == null) {
			throw new IOException("SSH key and/or password required.");
		}

		int port = DEFAULT_PORT;
		if (portString_ != null) {
			try {
				port = Integer.parseInt(portString_);
			} catch (NumberFormatException e) {
				throw new IOException("Invalid port specified: " + portString_);
			}
			// Zero and negative ports are rejected, as is text that doesn't parse, e.g. "abc"; no
			// upper bound is checked here.
			if (port <= 0) {
				throw new IOException("Invalid port specified: " + port);
			}
		}

		final DefaultConfig config = new DefaultConfig();
		config.setLoggerFactory(new SSHJLoggerFactory());
		final SSHClient client = new SSHClient(config);
		client.addHostKeyVerifier(new PromiscuousVerifier());
		client.setConnectTimeout(CONNECT_TIMEOUT_MS);
		try {
			client.connect(addressString_, port);
			if (sshKeyFile_ != null) {
				final KeyProvider keys = (sshKeyPassphrase_ != null) ? client.loadKeys(sshKeyFile_, sshKeyPassphrase_)
						: client.loadKeys(sshKeyFile_);
				try {
					client.authPublickey(user_, keys);
				} catch (UserAuthException e) {
					if (password_ == null) {
						throw e;
					}
				}
			}
			// After a successful key login this is skipped, so the password is tried only when no
			// key was given or the key was rejected.
			if (!client.isAuthenticated()) {
				client.authPassword(user_, password_);
			}
		} catch (IOException e) {
			LOG.error(MYCLASS_NAME + ".connect() - connection failed : " + e);
			try {
				// The half-open client is disconnected before rethrowing; errors from this cleanup
				// are ignored so the original failure is the one reported.
				client.disconnect();
			} catch (IOException ignored) {
			}
			throw new IOException("Connection failed", e);
		}
		client_ = client;
		LOG.debug(MYCLASS_NAME + ".connect() - connection success");
	}

	@Override
	public int runCommand(String command) throws IOException {
		return runCommand(command, DEFAULT_COMMAND_TIMEOUT);
	}

	/**
	 * Runs the command and keeps its standard output.
	 *
	 * @return the exit status of the command (0 when none is reported), 5 on an I/O error, 9 on
	 *         timeout
	 */
	@Override
	public int runCommand(String command, int commandTimeoutSecs) throws IOException {
		LOG.debug(MYCLASS_NAME + ".runCommand() - command: " + command);
		if (command == null) {
			throw new NullPointerException();
		}
		if (client_ == null) {
			connect();
		}
		// Zero means the default of 120 seconds; any other value is used as given.
		if (commandTimeoutSecs == 0) {
			commandTimeoutSecs = DEFAULT_COMMAND_TIMEOUT;
		}

		int rc;
		commandOutput_ = new StringBuilder();
		final Timer timer = new Timer(true);
		Session session = null;
		try {
			// The timer is armed before the session opens, so a stall there counts too; the long
			// multiply turns e.g. 120 into 120000 ms without int overflow.
			timer.schedule(new InterruptTimerTask(Thread.currentThread()), commandTimeoutSecs * 1000L);
			session = client_.startSession();
			final Session.Command cmd = session.exec(command);
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final InputStream in = cmd.getInputStream();
			final byte[] b = new byte[1024];
			int n;
			// Standard output is read to its end before the exit status is asked for; a read or
			// wait cut short by an InterruptedIOException yields 9.
			while ((n = in.read(b)) != -1) {
				out.write(b, 0, n);
			}
			// The bytes are decoded with the platform's default charset.
			commandOutput_.append(out.toString());
			cmd.join(commandTimeoutSecs, TimeUnit.SECONDS);
			final Integer exit = cmd.getExitStatus();
			// A command that reports no exit status counts as 0.
			rc = (exit != null) ? exit : 0;
		} catch (InterruptedIOException e) {
			LOG.debug(MYCLASS_NAME + ".runCommand() - command timeout occurred during I/O");
			rc = 9;
		} catch (IOException e) {
			LOG.debug(MYCLASS_NAME + ".runCommand() - error occurred:  " + e.getMessage(), e);
			// On other I/O errors the output is dropped to null, while on a timeout commandOutput_
			// keeps whatever was already appended.
			commandOutput_ = null;
			rc = 5;
		} finally {
			if (session != null) {
				try {
					session.close();
				} catch (IOException ignored) {
				}
			}
			timer.cancel();
			// Clearing the interrupt flag after cancelling the timer keeps a late or already fired
			// interrupt from hitting the caller's next blocking call.
			Thread.interrupted();
		}
		return rc;
	}

	@Override
	public int runCommand(String[] commandArray) throws IOException {
		throw new IOException("SSH command runner does not support command array");
	}

	@Override
	public void copyFileToLocal(String destinationFilePath, String remoteFilePath) throws Exception {
		throw new IOException("SSH command runner does not support file copy");
	}

	@Override
	public void copyFileToLocal(String destinationFilePath, String remoteFilePath, int timeout) throws Exception {
		throw new IOException("SSH command runner does not support file copy");
	}

	@Override
	public void copyFileToRemote(String localFilePath, String remoteFilePath) throws Exception {
		throw new IOException("SSH command runner does not support file copy");
	}

	@Override
	public void close() {
		if (client_ != null) {
			try {
				client_.disconnect();
			} catch (IOException e) {
				LOG.debug(MYCLASS_NAME + ".close() - " + e);
			}
			// Cleared even when disconnect fails, so the next runCommand reconnects.
			client_ = null;
		}
	}
}
