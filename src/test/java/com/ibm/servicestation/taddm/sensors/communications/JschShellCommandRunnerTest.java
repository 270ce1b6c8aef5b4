/*
 * Checks that runCommand gives up after its timeout when the shell never answers. Piped streams
 * stand in for the shell: writing the command succeeds, while the reader's pipe has a writer that
 * never writes, so reads block instead of reaching end of stream.
 */
package com.ibm.servicestation.taddm.sensors.communications;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;

public class JschShellCommandRunnerTest {

	private static void set(Object target, String field, Object value) throws Exception {
		Field f = JschShellCommandRunner.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(target, value);
	}

	@Test
	public void commandTimeoutFails() throws Exception {
		// a shell that takes the command but never prints its output or prompt
		JschShellCommandRunner runner = new JschShellCommandRunner();
		set(runner, "commandStream_", new PipedOutputStream(new PipedInputStream()));
		set(runner, "consoleOutput_", new BufferedReader(new InputStreamReader(new PipedInputStream(new PipedOutputStream()))));
		set(runner, "commandPrompt_", "$ ");
		// The runner returns -1 when neither output nor the prompt arrives within the timeout of
		// 1.
		assertEquals(-1, runner.runCommand("ls", 1));
	}
}
