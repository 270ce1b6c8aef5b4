/*
 * Checks what the start does: the bundle becomes active, its console commands are registered, and
 * it writes its configuration files. The first test deletes those files beforehand, so finding
 * them afterwards shows that the start created them. The second test starts and stops the program
 * twice and checks that collation.properties still defines the ping agent ports exactly once.
 */
package com.ibm.servicestation.taddm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The start: the plug-in started as the start command starts it, its files and its console commands.
 */
public class StartIT {

	private static final File COLLATION_PROPERTIES = new File("/opt/ibm/taddm/dist/etc/collation.properties");

	private static final File STATE_DIR = new File(
			"/opt/ibm/servicestation/workspace/.metadata/.plugins/com.ibm.servicestation.taddm");

	/**
	 * The files the start writes: the discovery server's properties, two custom scripts and the
	 * plug-in's license key file in its state directory.
	 */
	private static final File[] WRITTEN = { COLLATION_PROPERTIES, new File("/opt/ibm/taddm/dist/custom/purge_change_history.jy"),
			new File("/opt/ibm/taddm/dist/custom/taddm_archive_721.jy"), new File(STATE_DIR, "licenseKey.properties") };

	@Test
	public void startsWritesItsFilesAndRegistersItsCommands() throws Exception {
		// the start writes them anew (the host's set-up puts back an empty collation.properties)
		for (File f : WRITTEN) {
			Files.deleteIfExists(f.toPath());
		}
		try (EquinoxConsole console = new EquinoxConsole()) {
			String ss = console.run("ss taddm");
			// ss prints each bundle as its symbolic name, an underscore and its version, so the
			// pattern requires the plug-in's bundle in the ACTIVE state.
			assertTrue(ss, Pattern.compile("ACTIVE\\s+com\\.ibm\\.servicestation\\.taddm_").matcher(ss).find());
			String help = console.run("help");
			for (String command : new String[] { "tlink", "texample", "tdelete", "tget", "tstatus", "thealthchk",
					"ttestssh", "tmigrationreset" }) {
				// The tab before and the space after each command keep a name from matching as
				// part of a longer one.
				assertTrue(command, help.contains("\t" + command + " "));
			}
			String tlink = console.run("tlink");
			assertTrue(tlink, tlink.contains("---TADDM Api Providers---"));
			assertTrue(tlink, tlink.contains("Usage is: tlink <provider index>"));
		}
		String props = Files.readString(COLLATION_PROPERTIES.toPath(), StandardCharsets.ISO_8859_1);
		assertTrue(props.contains("com.collation.pingagent.ports=22,23,135,443,5986"));
		assertTrue(props.contains("com.ibm.taddm.log.split.retention=14"));
		for (File f : WRITTEN) {
			assertTrue(f.toString(), f.isFile());
		}
	}

	@Test
	public void restartAddsNoPropertyTwice() throws Exception {
		// Two full starts and closes in a row; (?m) anchors ^ at each line start, so only property
		// lines that begin with the key are counted.
		new EquinoxConsole().close();
		new EquinoxConsole().close();
		String props = Files.readString(COLLATION_PROPERTIES.toPath(), StandardCharsets.ISO_8859_1);
		Matcher m = Pattern.compile("(?m)^com\\.collation\\.pingagent\\.ports=").matcher(props);
		int count = 0;
		while (m.find()) {
			count++;
		}
		assertEquals(1, count);
	}
}
