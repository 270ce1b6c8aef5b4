package com.ibm.servicestation.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.StringTokenizer;

/**
 * Runs an operating system command, waits for it to end and keeps its exit code and its output
 * (standard output and standard error merged, as the command wrote them).
 */
public class NativeCommand {

	/** How long the output is still read after the command ended (a child left running may hold the pipe). */
	private static final long OUTPUT_WAIT = 5000;

	private String workingDirectory_;

	private String commandOutput_ = "";

	/** Sets the directory the next commands run in; null runs them in the current directory. */
	public void setWorkingDirectory(String dir) {
		workingDirectory_ = dir;
	}

	/** Returns the output of the last command, or the error that kept it from running. */
	public String getCommandOutput() {
		return commandOutput_;
	}

	/** Runs a command line split at white space and waits for it; returns its exit code, -1 if it could not run. */
	public int exec(String command) {
		return exec(split(command));
	}

	/** Runs a command and waits for it; returns its exit code, -1 if it could not run. */
	public int exec(String[] command) {
		try {
			return execWait(command);
		} catch (InterruptedException e) {
			// Restore the interrupt flag so callers further up still see the interruption. The
			// exception text is appended after whatever output was already read.
			Thread.currentThread().interrupt();
			commandOutput_ = commandOutput_ + e;
			return -1;
		} catch (Exception e) {
			commandOutput_ = commandOutput_ + e;
			return -1;
		}
	}

	/** Runs a command line split at white space and waits for it; returns its exit code. */
	public int execWait(String command) throws IOException, InterruptedException {
		return execWait(split(command));
	}

	/** Runs a command and waits for it; returns its exit code. */
	public int execWait(String[] command) throws IOException, InterruptedException {
		// Cleared first, so a command that fails to start never reports the previous command's
		// output.
		commandOutput_ = "";
		ProcessBuilder builder = new ProcessBuilder(command);
		// With the two streams merged, one reader thread drains both, and their lines keep the
		// order the command wrote them in.
		builder.redirectErrorStream(true);
		if (workingDirectory_ != null) {
			builder.directory(new File(workingDirectory_));
		}
		Process process = builder.start();
		// Closing standard input gives the command end-of-file at once, so a command that reads
		// input does not wait forever.
		process.getOutputStream().close();
		OutputReader reader = new OutputReader(process.getInputStream());
		reader.start();
		try {
			int rc = process.waitFor();
			// Returns after at most OUTPUT_WAIT even if the pipe stays open. Output that arrives
			// later is not kept.
			reader.join(OUTPUT_WAIT);
			return rc;
		} catch (InterruptedException e) {
			process.destroy();
			throw e;
		} finally {
			// Done in finally so the output read so far is kept after an interruption as well.
			commandOutput_ = reader.getOutput();
		}
	}

	/**
	 * Splits at white space with no quoting, so an argument containing spaces needs
	 * exec(String[]). A blank line gives an empty array, which ProcessBuilder.start rejects.
	 */
	private static String[] split(String command) {
		StringTokenizer st = new StringTokenizer(command);
		String[] result = new String[st.countTokens()];
		for (int i = 0; i < result.length; i++) {
			result[i] = st.nextToken();
		}
		return result;
	}

	/** Reads a process's output until its end. */
	private static class OutputReader extends Thread {

		private final InputStream in_;

		private final ByteArrayOutputStream out_ = new ByteArrayOutputStream();

		OutputReader(InputStream in) {
			in_ = in;
			// A daemon, so a reader blocked on a pipe that never closes does not keep the JVM
			// alive.
			setDaemon(true);
		}

		@Override
		public void run() {
			byte[] buffer = new byte[8192];
			try {
				int n;
				while ((n = in_.read(buffer)) != -1) {
					// Locked because getOutput may read the buffer from another thread while this
					// one still writes.
					synchronized (out_) {
						out_.write(buffer, 0, n);
					}
				}
			} catch (IOException e) {
				// the stream was closed; keep what was read
			}
		}

		String getOutput() {
			synchronized (out_) {
				return new String(out_.toByteArray(), Charset.defaultCharset());
			}
		}
	}
}
