package com.ibm.servicestation.taddm;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * The program started the way the README's start command starts it (start.sh), with a person's typing at
 * its console prompt.
 */
class EquinoxConsole implements AutoCloseable {

	private static final String PROMPT = "g! ";

	private final Process process;

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	private int read;

	/** Starts the program and waits for its prompt and for the plug-in's services to come up. */
	EquinoxConsole() throws Exception {
		// Error output is merged so that waitFor's failure message also shows what the program
		// wrote to stderr.
		process = new ProcessBuilder("./start.sh").redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (InputStream in = process.getInputStream()) {
				byte[] b = new byte[8192];
				// read returns -1 at the end of the stream, which ends the loop and the thread.
				for (int n; (n = in.read(b)) > 0;) {
					synchronized (out) {
						out.write(b, 0, n);
					}
				}
			} catch (Exception e) {
				// the program ended
			}
		});
		// A daemon thread, so a reader still blocked on the program's output never keeps the test
		// JVM alive.
		reader.setDaemon(true);
		reader.start();
		waitFor(PROMPT, 0);
		// The prompt comes before the plug-in's services are registered; the 3 s wait gives them
		// time.
		Thread.sleep(3000);
		// The start-up output is skipped, so the first run returns only its own reply.
		read = text().length();
	}

	private String text() {
		synchronized (out) {
			return out.toString(StandardCharsets.UTF_8);
		}
	}

	/** Waits for the text; fails with what the program printed when it does not come within 300 s. */
	private int waitFor(String s, int from) throws InterruptedException {
		long end = System.currentTimeMillis() + 300000;
		int i;
		while ((i = text().indexOf(s, from)) < 0) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("No \"" + s + "\" within 300 s; the program printed:\n" + text());
			}
			Thread.sleep(100);
		}
		return i;
	}

	/** Types a command and returns what it printed up to the next prompt. */
	String run(String command) throws Exception {
		OutputStream stdin = process.getOutputStream();
		stdin.write((command + "\n").getBytes(StandardCharsets.UTF_8));
		stdin.flush();
		int end = waitFor(PROMPT, read);
		String s = text().substring(read, end);
		// The next search starts past this prompt, so each call returns only the text printed
		// after its own command.
		read = end + PROMPT.length();
		// leaves out the log records that the program prints on the same console meanwhile
		return s.replaceAll("(?m)^[A-Z][a-z]{2} \\d+, \\d{4} .*[AP]M .*\\R(SEVERE|WARNING|INFO|CONFIG|FINE|FINER|FINEST): .*(\\R|$)", "");
	}

	/** All the program printed so far. */
	String all() {
		// Unlike run, this keeps the log records, so tests can look for logged messages here.
		return text();
	}

	/** Stops the framework as a person does, with close. */
	@Override
	public void close() throws Exception {
		OutputStream stdin = process.getOutputStream();
		// close asks for confirmation, and the y answers it.
		stdin.write("close\ny\n".getBytes(StandardCharsets.UTF_8));
		stdin.close();
		// After 60 s without an exit the process is killed, so a hung program never blocks the
		// rest of the tests.
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			process.destroyForcibly();
		}
	}
}
