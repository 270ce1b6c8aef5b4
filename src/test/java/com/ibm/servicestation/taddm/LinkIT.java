/*
 * Checks the plug-in's console commands against the discovery server on port 9430 after tlink 0
 * has chosen the first API provider. Each test starts its own console; the commands share the
 * server's object store, so the counts follow from the steps before them. For example, 3 created
 * by texample, plus 2 from tprime, minus 1 deleted, leaves 4. The last test changes the stored
 * password file and restores it afterwards.
 */
package com.ibm.servicestation.taddm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The configured link to the discovery server stand-in and the console commands that go through it.
 */
public class LinkIT {

	/**
	 * The plug-in's stored server password; the last test overwrites it and writes the original
	 * bytes back in its finally block.
	 */
	private static final Path STORED_PASSWORD = Paths.get(
			"/opt/ibm/servicestation/workspace/.metadata/.plugins/com.ibm.servicestation.taddm/TaddmCredential.properties");

	/**
	 * The limit -1 keeps trailing empty strings, so the number of pieces is always the number of
	 * matches plus one. For example, "x<a>y<a>" split on "<a>" gives ["x", "y", ""], so the count
	 * is 2; an empty s gives 0.
	 */
	private static int count(String s, String what) {
		return s.split(Pattern.quote(what), -1).length - 1;
	}

	@Test
	public void consoleCommandsReadAndWriteTheStore() throws Exception {
		try (EquinoxConsole console = new EquinoxConsole()) {
			// Before tlink has chosen a provider, commands that need the server report that no
			// link is set.
			assertTrue(console.run("tget").contains("Link not set"));
			assertTrue(console.run("tlink 0").contains("Current link: TaddmModelApi"));
			assertTrue(console.run("texample create computer_system 3").contains("3 ComputerSystem created"));
			assertEquals("3", console.run("texample count").trim());
			assertEquals(3, count(console.run("texample get"), "<signature>RestExample"));

			// A bare number picks one of the plug-in's predefined queries; index 15 queries
			// ComputerSystem over REST and returns all three examples.
			String byIndex = console.run("tget 15");
			assertTrue(byIndex, byIndex.contains("Request URL: http://127.0.0.1:9430/rest/model/ComputerSystem?"));
			assertEquals(3, count(byIndex, "<ModelObject "));
			// the user's parameters override those of the chosen query
			String merged = console.run("tget 15 fetchSize=1");
			assertTrue(merged, merged.contains("fetchSize=1"));
			assertEquals(1, count(merged, "<ModelObject "));

			assertTrue(console.run("tprime 2").contains("2 Computer Systems added."));
			assertEquals("5", console.run("texample count").trim());

			// Each guid is 32 uppercase hexadecimal characters; the first one found is deleted,
			// and the count drops from 5 to 4.
			String raw = console.run("tget /rest/model/MQLQuery 'query=select guid from ComputerSystem&feed=json'");
			Matcher m = Pattern.compile("\"guid\":\"([0-9A-F]{32})\"").matcher(raw);
			assertTrue(raw, m.find());
			String guid = m.group(1);
			assertEquals(5, count(raw, "\"guid\""));
			console.run("tdelete " + guid);
			raw = console.run("tget /rest/model/MQLQuery 'query=select guid from ComputerSystem&feed=json'");
			assertEquals(4, count(raw, "\"guid\""));
			assertFalse(raw.contains(guid));

			String gui = console.run("tgui");
			assertTrue(gui, gui.contains("select guid from ComputerSystem"));
		}
	}

	@Test
	public void wrongArgumentsPrintUsage() throws Exception {
		try (EquinoxConsole console = new EquinoxConsole()) {
			console.run("tlink 0");
			assertTrue(console.run("texample").contains("Usage is: texample"));
			assertTrue(console.run("tdelete").contains("Usage is: tdelete <guid>"));
			assertTrue(console.run("texample bogus").contains("IllegalArgumentException"));
			// Index 7 is outside the provider list, so tlink prints its usage instead of linking.
			String tlink = console.run("tlink 7");
			assertTrue(tlink, tlink.contains("Usage is: tlink"));
		}
	}

	@Test
	public void wrongStoredPasswordIsRefusedByTheServer() throws Exception {
		byte[] right = Files.readAllBytes(STORED_PASSWORD);
		// The file is replaced with a wrong value in properties form before the console starts, so
		// the plug-in uses it for the REST call.
		Files.write(STORED_PASSWORD, "TADDM_PASSWORD=wrong\n".getBytes(StandardCharsets.ISO_8859_1));
		try (EquinoxConsole console = new EquinoxConsole()) {
			console.run("tlink 0");
			String refused = console.run("tget 15");
			assertTrue(refused, refused.contains("Unauthorized"));
		} finally {
			Files.write(STORED_PASSWORD, right);
		}
	}
}
