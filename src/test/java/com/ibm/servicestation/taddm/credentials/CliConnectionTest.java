/*
 * Checks, by calling private static builders through reflection, that each storage CLI connection
 * turns an address, user and password into an argument array in which a value with a space stays
 * one element. Each test compares the whole array, so the order of the flags matters as well. The
 * TS3310 and TS3500 builders share one format string and one expected array. The TS4500 builder
 * takes no format and puts the command last.
 */
package com.ibm.servicestation.taddm.credentials;

import static org.junit.Assert.assertArrayEquals;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

/** The storage CLIs' command lines: a value with a space stays one argument. */
public class CliConnectionTest {

	/**
	 * Finds the declared method with one String parameter per value, so it only reaches builders
	 * of that shape; setAccessible lets private ones run, and the null receiver works only for a
	 * static method.
	 */
	private static Object build(Class<?> type, String name, Object... values) throws Exception {
		Class<?>[] parameters = new Class<?>[values.length];
		Arrays.fill(parameters, String.class);
		Method method = type.getDeclaredMethod(name, parameters);
		method.setAccessible(true);
		return method.invoke(null, values);
	}

	@Test
	public void dscli() throws Exception {
		assertArrayEquals(new String[] { "/opt/ibm/dscli/dscli", "-user", "ds admin", "-passwd", "pass word", "-hmc1", "127.0.0.1" },
				(Object[]) build(Ds6k8kCliConnection.class, "getDSCLICommandPrefix", "127.0.0.1", "ds admin", "pass word"));
	}

	@Test
	public void xcli() throws Exception {
		assertArrayEquals(new String[] { "/opt/XIVGUI/xcli", "-u", "xiv admin", "-p", "pass word", "-m", "127.0.0.1", "-x" },
				(Object[]) build(XivCliConnection.class, "getXCLICommandPrefix", "127.0.0.1", "xiv admin", "pass word"));
	}

	@Test
	public void ts3310AndTs3500Cli() throws Exception {
		// The #...# placeholders take the command, target, user, password and timeout; no timeout
		// is passed in, so the expected 60000 comes from the class itself.
		String format = "sudo -u taddmusr java -jar x.jar --#COMMAND# -a #TARGET# -u #UID# -p #PWD# -t #TIMEOUT#";
		String[] expected = { "sudo", "-u", "taddmusr", "java", "-jar", "x.jar", "--viewLibraryVPD", "-a", "127.0.0.1",
				"-u", "ts admin", "-p", "pass word", "-t", "60000" };
		assertArrayEquals(expected, (Object[]) build(Ts3310CliConnection.class, "generateCommand", "127.0.0.1",
				"viewLibraryVPD", "ts admin", "pass word", format));
		assertArrayEquals(expected, (Object[]) build(Ts3500CliConnection.class, "generateCommand", "127.0.0.1",
				"viewLibraryVPD", "ts admin", "pass word", format));
	}

	@Test
	public void ts4500Cli() throws Exception {
		assertArrayEquals(new String[] { "sudo", "-u", "taddmusr", "java", "-jar",
				"/opt/ibm/servicestation/tsa.war/WEB-INF/lib/TS4500CLI.jar", "-ip", "127.0.0.1", "-u", "ts admin", "-p",
				"pass word", "--viewLibraryVPD" },
				(Object[]) build(Ts4500CliConnection.class, "generateCommand", "127.0.0.1", "viewLibraryVPD", "ts admin", "pass word"));
	}
}
