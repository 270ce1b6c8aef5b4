package com.ibm.servicestation.taddm.sensors.communications;

import com.collation.platform.logger.LogFactory;
import com.collation.platform.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.invoke.MethodHandles;
import java.util.regex.Pattern;

import org.apache.commons.net.telnet.EchoOptionHandler;
import org.apache.commons.net.telnet.InvalidTelnetOptionException;
import org.apache.commons.net.telnet.SuppressGAOptionHandler;
import org.apache.commons.net.telnet.TelnetClient;
import org.apache.commons.net.telnet.TerminalTypeOptionHandler;

/**
 * Logs in over Telnet and runs commands in the remote shell. The login prompt and the shell prompt
 * are regular expressions matched against the last line the device sent once it pauses, with
 * trailing blanks removed.
 */
public class TelnetCommandRunner extends CommandRunnerBase {

	private static final Class<?> MYCLASS = MethodHandles.lookup().lookupClass();
	private static final String MYCLASS_NAME = MYCLASS.getSimpleName();
	private static Logger LOG = LogFactory.getLogger(MYCLASS);

	private static final int DEFAULT_PORT = 23;
	private static final int LOGIN_TIMEOUT = 60;
	protected static final int DEFAULT_COMMAND_TIMEOUT = 120;
	/** How long the device must stay silent before the last line is taken as a prompt. */
	private static final int PAUSE_MS = 200;
	/**
	 * Trailing blanks are stripped before matching, so this matches "Password:" with or without
	 * spaces after it.
	 */
	private static final Pattern PASSWORD_PROMPT = Pattern.compile("[Pp]assword: *$");

	private TelnetClient client_;
	private InputStream in_;
	private OutputStream out_;
	private Pattern loginPrompt_;
	private Pattern prompt_;
	/** Index of the pattern that ended the last read. */
	private int matched_;

	public void setLoginPrompt(String loginPrompt) {
		loginPrompt_ = Pattern.compile(loginPrompt);
	}

	public void setPrompt(String prompt) {
		prompt_ = Pattern.compile(prompt);
	}

	@Override
	public void connect() throws IOException {
		if (client_ != null) {
			throw new IOException("Already connected");
		}
		if (addressString_ == null) {
			throw new IOException("Address required");
		}
		if (user_ == null || password_ == null) {
			throw new IOException("User and password required");
		}
		if (loginPrompt_ == null || prompt_ == null) {
			throw new IOException("Login prompt and prompt required");
		}
		int port = DEFAULT_PORT;
		if (portString_ != null) {
			try {
				port = Integer.parseInt(portString_);
			} catch (NumberFormatException e) {
				throw new IOException("Invalid port specified: " + portString_);
			}
		}

		client_ = new TelnetClient();
		try {
			// Option handlers are added before connect so they take part in the option negotiation
			// that starts on connect.
			client_.addOptionHandler(new TerminalTypeOptionHandler("VT100", false, false, true, false));
			client_.addOptionHandler(new EchoOptionHandler(false, false, true, false));
			client_.addOptionHandler(new SuppressGAOptionHandler(true, true, true, true));
			client_.setConnectTimeout(LOGIN_TIMEOUT * 1000);
			client_.connect(addressString_, port);
			// The read timeout needs the open socket, so it is set after connect; during login
			// each read may wait up to LOGIN_TIMEOUT (60 s).
			client_.setSoTimeout(LOGIN_TIMEOUT * 1000);
			in_ = client_.getInputStream();
			out_ = client_.getOutputStream();

			readUntil(loginPrompt_);
			send(user_);
			readUntil(PASSWORD_PROMPT);
			send(password_);
			// If the login prompt comes back instead of the shell prompt, the login was refused:
			// it is pattern index 1, so matched_ is not 0.
			readUntil(prompt_, loginPrompt_);
			if (matched_ != 0) {
				throw new IOException("Login failed for user: " + user_);
			}
		} catch (InvalidTelnetOptionException | IOException e) {
			LOG.error(MYCLASS_NAME + ".connect() - connection failed : " + e);
			// Closing resets client_ to null, so a failed connect can be tried again.
			close();
			// InvalidTelnetOptionException is wrapped so that callers only ever see IOException.
			throw (e instanceof IOException) ? (IOException) e : new IOException(e);
		}
		LOG.debug(MYCLASS_NAME + ".connect() - connection success");
	}

	@Override
	public int runCommand(String command) throws IOException {
		return runCommand(command, DEFAULT_COMMAND_TIMEOUT);
	}

	/**
	 * Runs the command in the remote shell and keeps what it printed, without the echoed command
	 * and the prompt.
	 *
	 * @return 0 when the prompt came back, 5 on an I/O error, 9 on timeout
	 */
	@Override
	public int runCommand(String command, int commandTimeoutSecs) throws IOException {
		LOG.debug(MYCLASS_NAME + ".runCommand() - command: " + command);
		if (command == null) {
			throw new NullPointerException();
		}
		// Connects on first use, so a command can be run without calling connect first.
		if (client_ == null) {
			connect();
		}
		// A timeout of 0 means the default of 120 seconds.
		if (commandTimeoutSecs == 0) {
			commandTimeoutSecs = DEFAULT_COMMAND_TIMEOUT;
		}

		int rc = 0;
		try {
			// The timeout bounds each read, not the whole command. A read timeout surfaces as
			// InterruptedIOException, which gives rc 9.
			client_.setSoTimeout(commandTimeoutSecs * 1000);
			send(command);
			String s = readUntil(prompt_);
			final int first = s.indexOf('\n');
			// The first line is dropped only when it echoes the command, e.g. "ls -l" sent back
			// before its output.
			if (first != -1 && s.substring(0, first).trim().startsWith(command)) {
				s = s.substring(first + 1);
			}
			// The last line is the prompt
			final int last = s.lastIndexOf('\n');
			// Text without any newline held only the prompt, so the output is empty.
			commandOutput_ = new StringBuilder(last == -1 ? "" : s.substring(0, last));
		} catch (InterruptedIOException e) {
			LOG.debug(MYCLASS_NAME + ".runCommand() - command timeout occurred");
			commandOutput_ = null;
			rc = 9;
		} catch (IOException e) {
			LOG.debug(MYCLASS_NAME + ".runCommand() - error occurred:  " + e.getMessage(), e);
			commandOutput_ = null;
			rc = 5;
		}
		return rc;
	}

	@Override
	public int runCommand(String[] commandArray) throws IOException {
		throw new IOException("Telnet command runner does not support command array");
	}

	@Override
	public void copyFileToLocal(String destinationFilePath, String remoteFilePath) throws Exception {
		throw new IOException("Telnet command runner does not support file copy");
	}

	@Override
	public void copyFileToLocal(String destinationFilePath, String remoteFilePath, int timeout) throws Exception {
		throw new IOException("Telnet command runner does not support file copy");
	}

	@Override
	public void copyFileToRemote(String localFilePath, String remoteFilePath) throws Exception {
		throw new IOException("Telnet command runner does not support file copy");
	}

	@Override
	public void close() {
		if (client_ != null) {
			try {
				client_.disconnect();
			} catch (IOException e) {
				LOG.debug(MYCLASS_NAME + ".close() - " + e);
			}
			client_ = null;
			in_ = null;
			out_ = null;
		}
	}

	private void send(String line) throws IOException {
		// Telnet ends lines with CR LF.
		out_.write((line + "\r\n").getBytes());
		out_.flush();
	}

	/**
	 * Reads until the device pauses on a line matching one of the patterns, and returns all text
	 * read (without carriage returns); the index of the matching pattern is left in matched_.
	 */
	private String readUntil(Pattern... patterns) throws IOException {
		final StringBuilder text = new StringBuilder();
		// Start of the current line in text; prompts are matched only against this last,
		// unfinished line.
		int lineStart = 0;
		while (true) {
			final int c = in_.read();
			if (c == -1) {
				throw new IOException("Connection closed by " + addressString_);
			}
			// CR is dropped, and so is NUL, which Telnet may send after a bare CR.
			if (c == '\r' || c == 0) {
				continue;
			}
			text.append((char) c);
			if (c == '\n') {
				lineStart = text.length();
			} else if (isPaused()) {
				final String line = text.substring(lineStart).replaceAll("\\s+$", "");
				for (int i = 0; i < patterns.length; i++) {
					if (patterns[i].matcher(line).find()) {
						matched_ = i;
						return text.toString();
					}
				}
			}
		}
	}

	/** True when nothing more arrives within the pause. */
	private boolean isPaused() throws IOException {
		// Waiting data means no pause, and the sleep is skipped.
		if (in_.available() > 0) {
			return false;
		}
		try {
			Thread.sleep(PAUSE_MS);
		} catch (InterruptedException e) {
			// An interrupt during the pause surfaces as InterruptedIOException, so runCommand
			// returns 9 as for a timeout.
			throw new InterruptedIOException();
		}
		return in_.available() == 0;
	}
}
