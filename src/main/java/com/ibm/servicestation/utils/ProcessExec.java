package com.ibm.servicestation.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * A started operating system process whose standard output and standard error lines are handed
 * to handlers. The handlers are set after {@link #exec(String[])}; the lines are read once
 * {@link #waitFor()} is called.
 */
public class ProcessExec {

	/** Receives the output lines of a process, one call per line. */
	public interface Handler {
		void next(String line);
	}

	private final Process process_;

	private Handler stdoutHandler_;

	private Handler stderrHandler_;

	private ProcessExec(Process process) {
		process_ = process;
	}

	/** Starts a command. */
	public static ProcessExec exec(String[] command) throws IOException {
		Process process = new ProcessBuilder(command).start();
		// Closing standard input gives a command that reads input end-of-file instead of leaving
		// it waiting.
		process.getOutputStream().close();
		return new ProcessExec(process);
	}

	/** Sets the handler of the standard output lines; null drops them. */
	public void setStdoutHandler(Handler handler) {
		stdoutHandler_ = handler;
	}

	/** Sets the handler of the standard error lines; null drops them. */
	public void setStderrHandler(Handler handler) {
		stderrHandler_ = handler;
	}

	/** Hands all output lines to the handlers and waits for the process to end; returns its exit code. */
	public int waitFor() throws InterruptedException {
		// The pipes are drained only from here on. Until waitFor is called, a process with a lot
		// of output may block.
		LineReader out = new LineReader(process_.getInputStream(), stdoutHandler_);
		LineReader err = new LineReader(process_.getErrorStream(), stderrHandler_);
		out.start();
		err.start();
		try {
			int rc = process_.waitFor();
			// The joins have no timeout: every line has reached its handler before the exit code
			// is returned.
			out.join();
			err.join();
			// A handler's exception surfaces on the calling thread, the standard output one first,
			// and the exit code is then lost.
			out.rethrow();
			err.rethrow();
			return rc;
		} catch (InterruptedException e) {
			// The process is destroyed on interruption. The readers are daemons and do not keep
			// the JVM alive.
			process_.destroy();
			throw e;
		}
	}

	/** Reads the lines of one stream and hands them to a handler. */
	private static class LineReader extends Thread {

		private final InputStream in_;

		private final Handler handler_;

		/**
		 * Written by the reader thread. It is read only after join, which makes the write visible
		 * to the caller.
		 */
		private RuntimeException failure_;

		LineReader(InputStream in, Handler handler) {
			in_ = in;
			handler_ = handler;
			setDaemon(true);
		}

		@Override
		public void run() {
			try (BufferedReader br = new BufferedReader(new InputStreamReader(in_, Charset.defaultCharset()))) {
				String line;
				while ((line = br.readLine()) != null) {
					// after a handler failure the rest is still read, so the process cannot block
					if (handler_ != null && failure_ == null) {
						try {
							handler_.next(line);
						} catch (RuntimeException e) {
							failure_ = e;
						}
					}
				}
			} catch (IOException e) {
				// the stream was closed
			}
		}

		/** Throws the exception a handler threw, if any. */
		void rethrow() {
			if (failure_ != null) {
				throw failure_;
			}
		}
	}
}
