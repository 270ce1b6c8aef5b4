/*
 * Tests JschCommandRunner against a local port with nothing listening and against a fake
 * acknowledgment stream.
 */
package com.ibm.servicestation.taddm.sensors.communications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

import org.junit.Test;

public class JschCommandRunnerTest {

	@Test
	public void connectRetriesAfterFailedConnect() {
		JschCommandRunner runner = new JschCommandRunner();
		runner.setAddressString("127.0.0.1");
		runner.setPortString("1"); // nothing listens there
		runner.setUser("user");
		runner.setPassword("password");
		// Connecting twice checks that a failed connect leaves the runner able to try again and
		// fail with the same message, not some other error.
		for (int i = 0; i < 2; i++) {
			try {
				runner.connect();
				fail("connected");
			} catch (IOException e) {
				assertEquals("Connection failed", e.getMessage());
			}
		}
	}

	@Test(timeout = 5000)
	public void checkAckStopsAtStreamEnd() throws Exception {
		Method checkAck = JschCommandRunner.class.getDeclaredMethod("checkAck", InputStream.class);
		checkAck.setAccessible(true);
		// The leading 1 must come back as the result even though the stream ends one byte later;
		// the 5 second timeout turns a read loop that never stops at end of stream into a failure.
		assertEquals(1, checkAck.invoke(new JschCommandRunner(), new ByteArrayInputStream(new byte[] { 1, 'x' })));
	}
}
