package com.ibm.servicestation.taddm.sensors.communications;

import com.collation.platform.logger.LogFactory;
import com.collation.platform.logger.Logger;
import com.ibm.servicestation.taddm.sensors.common.CommandOutputLogger;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.JSchException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.invoke.MethodHandles;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs commands one after another in a single interactive SSH shell. Command completion is
 * detected by reading output until the captured command prompt appears again, so openShell must
 * succeed before runCommand is used.
 */
public class JschShellCommandRunner extends JschCommandRunner {

	static final String COPYRIGHT = "Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	private static final Class<?> MYCLASS = MethodHandles.lookup().lookupClass();
	private static final String MYCLASS_NAME = MYCLASS.getSimpleName();
	private static Logger LOG = LogFactory.getLogger(MYCLASS);
	private PipedOutputStream commandStream_ = null;
	private BufferedReader consoleOutput_ = null;
	private String commandPrompt_ = null;


	/**
	 * The default time to wait when opening an SSH Shell, before timeout
	 */
	private static int DEFAULT_OPEN_SHELL_TIMEOUT = 60;

	/**
	 * The default time to wait when running a command in an SSH Shell, before timeout
	 */
	private static int DEFAULT_SHELL_COMMAND_TIMEOUT = 60;


	/**
	 * Open a shell channel that allows running successive commands on the same session.
	 * @param initialPrompt pattern of the command prompt output once the shell is ready
	 */
	public int openShell(String initialPrompt) {

		Channel channel;
		int rc = -1;
		Timer timer = new Timer(true);
		try {
			channel = client_.openChannel("shell");

			// Piped pair for the shell's input: bytes written to commandStream_ arrive as the
			// channel's stdin.
			InputStream in = new PipedInputStream();
			commandStream_ = new PipedOutputStream((PipedInputStream)in);
			channel.setInputStream(in);

			// Piped pair for the shell's output: the channel writes into out, and this class reads
			// it back through consoleOutput_.
			OutputStream out = new PipedOutputStream();
			PipedInputStream pout = new PipedInputStream((PipedOutputStream)out);
			consoleOutput_ = new BufferedReader(new InputStreamReader(pout));
			channel.setOutputStream(out);

			// connect takes milliseconds, so the 60-second default becomes 60000.
			channel.connect(DEFAULT_OPEN_SHELL_TIMEOUT * 1000);

			LOG.debug("JschShellCommandRunner.openShell() - shell connected");

			// This blocks until the prompt pattern appears, the stream ends or the timer interrupts
			// the read. It has to run before getCommandPrompt, because the prompt is taken from this text.
			timer.schedule(new InterruptTimerTask(Thread.currentThread()), DEFAULT_OPEN_SHELL_TIMEOUT * 1000);
			String openShellOutput = getInitialData(initialPrompt);
			commandOutput_ = new StringBuilder();
			commandOutput_.append(openShellOutput);
			LOG.debug(MYCLASS_NAME + ".openShell() - login header and initial command prompt: \n" + openShellOutput);

			//
			// Now figure out the command prompt => need it to detect completion of the command
			//
			commandPrompt_ = getCommandPrompt(openShellOutput, initialPrompt);

			rc = 0;

			
		} catch (IOException e) {
			LOG.warning(MYCLASS_NAME + ".openShell() - I/O exception: " + e);
			commandOutput_ = null;
			rc = -1;

		} catch (JSchException e) {
			LOG.warning(MYCLASS_NAME + ".openShell() - JSCH exception", e);
			commandOutput_ = null;
			rc = -1;
		}

		timer.cancel();
		Thread.interrupted();	// discard any interrupt that just made it in.

		return rc;
	}


	@Override
	public int runCommand(String command) {

		return runCommand(command,  DEFAULT_SHELL_COMMAND_TIMEOUT);
	}


	@Override
	public int runCommand(String command, int timeout) {

		LOG.debug(MYCLASS_NAME + ".runCommand() - command: " + command);

		int rc = -1;

		//
		// This timer is set as the daemon because we won't bother to join() with it.
		//
		Timer timer = new Timer(true);

		try {
			if (timeout == 0)
				//
				// No timeout given: fall back to two minutes.
				//
				timeout = 2 * 60;
			
			InterruptTimerTask interrupter = new InterruptTimerTask(Thread.currentThread());
			// The timeout is in seconds and schedule takes milliseconds, so the two-minute
			// fallback becomes 120000. When the task fires, it interrupts this reading thread.
			timer.schedule(interrupter, timeout * 1000);

			// The trailing newline is what makes the shell execute the command. getBytes uses the
			// platform default charset.
			commandStream_.write((command+"\n").getBytes());
			commandStream_.flush();

			commandOutput_ = new StringBuilder();
			// getCommandData reads until commandPrompt_ reappears, so that field must already have
			// been set by openShell.
			commandOutput_.append(getCommandData(command));

			rc = 0;

		} catch (InterruptedException e) {
			LOG.warning(MYCLASS_NAME + ".openShell() - Interrupted exception:" + e);
			commandOutput_ = null;
			rc = -1;

		}  catch (IOException e) {
			LOG.warning(MYCLASS_NAME + ".openShell() - I/O exception:" + e);
			commandOutput_ = null;
			rc = -1;
		}

		/*
		 * Cancel (purge) the timer we set up to automatically interrupt if the command took too
		 * long. Otherwise, the timer thread will get an InterruptException in the future, and
		 * we don't want to pick up somebody else's InterruptException.
		 */
		timer.cancel();
		Thread.interrupted();	// discard any interrupt that just made it in.
		
		return rc;
	}




	/**
	 * Determines the full command prompt from the last line of the shell output, which must
	 * match the prompt pattern passed in; falls back to that pattern otherwise.
	 */
	private String getCommandPrompt(String s, String initialCommandPrompt) {
		
		//
		// The command prompt is always on the last line of the output
		//
		String[] lines = s.split("\n");
		// split drops trailing empty strings, so output ending in a newline still yields its last
		// non-empty line. Empty output gives a single "" element.
		String promptLine = lines[lines.length - 1];
		
		//
		// The prompt should match the initial command prompt
		//
		Pattern cpattern = Pattern.compile(initialCommandPrompt);
		Matcher matcher = cpattern.matcher(promptLine);

		if (matcher.find()) {
			
			return promptLine;
			
		} else {
			
			LOG.error(MYCLASS_NAME + ".getCommandPrompt() - unable to determine command prompt: " + s);
			// The fallback is the pattern text itself, and getData later compares it literally
			// with endsWith, not as a regex.
			return initialCommandPrompt;
		}
	}


	private String getCommandData(String command) throws InterruptedException, IOException {
		
		String s = getData();

		//
		// Remove the command echoed at the top of the commend output.
		//
		int index = s.indexOf("\n");
		if (index != -1) {
			String firstLine = s.substring(0, index);
			// This uses startsWith rather than equals, so an echoed line that carries extra
			// trailing characters is still stripped.
			if (firstLine.startsWith(command))
				s = s.substring(index + 1);
			else
				LOG.trace(MYCLASS_NAME + ".getCommandData() - command not echoed: \n" + s);
		} else
			LOG.warning(MYCLASS_NAME + ".getCommandData() - No leading newline character: \n" + s);
			
		//
		// Remove the command prompt that was echoed at the bottom of the command output
		//
		index = s.lastIndexOf("\n");
		// The second condition requires a non-empty last line, so output that ends in a newline is
		// returned with no prompt removed.
		if (index != -1 && index < s.length() - 1) {
			String lastLine = s.substring(index + 1);
			if (lastLine.startsWith(commandPrompt_))
				s = s.substring(0, index);
			else
				LOG.warning(MYCLASS_NAME + ".getCommandData() - command output does not have trailing command prompt");
		} else
			LOG.warning(MYCLASS_NAME + ".getCommandData() - No trailing newline character: \n" + s);
			
		return s;
	}


	/**
	 * This is the initial data returned as the shell is coming ready for running a command.
	 * 
	 * @param pattern
	 * @return
	 */
	private String getInitialData(String pattern) throws IOException {

		Pattern cpattern =  Pattern.compile(pattern);
		int ch;
		boolean matchFound = false;
		StringBuilder text = new StringBuilder();

		try {

			//
			// Read, skipping carriage returns, until the pattern is found or the stream ends.
			//
			ch = consoleOutput_.read();

			// The whole buffer is matched again after each character, so the work grows with the
			// length of the login header.
			while (ch != -1 && !matchFound) {
				
				if (ch == '\r') {
					ch = consoleOutput_.read();
					continue;
				}

				text.append((char) ch);
				Matcher matcher = cpattern.matcher(text.toString());

				matchFound = matcher.find();
				if (!matchFound) {
					ch = consoleOutput_.read();
				}
			}

		} catch (IOException e) {

			String received = String.format("Expected: %s Received: %s", pattern, text);
			CommandOutputLogger.logCommandOutputError(MYCLASS_NAME + ".getData() " + received + " - exception: ", e);
			throw e;
		}

		return text.toString();
	}


	/**
	 * Reads the shell output until the command prompt is seen or the stream ends.
	 * @return
	 */
	private String getData() throws IOException {

		int ch;
		boolean matchFound = false;
		StringBuilder text = new StringBuilder();

		try {

			//
			// Read, skipping carriage returns, until the output ends with the command prompt.
			//
			ch = consoleOutput_.read();
			while (ch != -1 && !matchFound) {
				
				if (ch == '\r') {
					ch = consoleOutput_.read();
					continue;
				}

				text.append((char) ch);

				// This is a literal suffix test, so the prompt must reappear exactly as it was
				// captured in openShell. If the stream ends first, everything read so far is
				// returned.
				if (text.toString().endsWith(commandPrompt_)) {
					break;
				}

				ch = consoleOutput_.read();
			}

		}  catch (IOException e) {

			String received = String.format("Expected: %s Received: %s", commandPrompt_, text);
			CommandOutputLogger.logCommandOutputError(MYCLASS_NAME + ".getData() " + received + " - exception: ", e);
			throw e;
		}

		return text.toString();
	}


}
