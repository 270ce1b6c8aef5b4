package com.ibm.servicestation.taddm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the plug-in the way the README's start command does (start.sh) and types at its console.
 */
public class StartIT {

	private static final File COLLATION_PROPERTIES = new File("/opt/ibm/taddm/dist/etc/collation.properties");

	private static final File STATE_DIR = new File(
			"/opt/ibm/servicestation/workspace/.metadata/.plugins/com.ibm.servicestation.taddm");

	private static String firstRun;

	/** Runs start.sh, types the commands at its prompt, then closes the framework; returns all it printed. */
	static String runConsole(String... commands) throws Exception {
		Process p = new ProcessBuilder("./start.sh").redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Thread reader = new Thread(() -> {
			try (InputStream in = p.getInputStream()) {
				in.transferTo(out);
			} catch (Exception e) {
				// process ended
			}
		});
		reader.start();
		OutputStream stdin = p.getOutputStream();
		long end = System.currentTimeMillis() + 90000;
		while (!out.toString(StandardCharsets.UTF_8).contains("g! ") && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		Thread.sleep(3000);
		for (String command : commands) {
			stdin.write((command + "\n").getBytes(StandardCharsets.UTF_8));
			stdin.flush();
			Thread.sleep(1500);
		}
		stdin.write("close\ny\n".getBytes(StandardCharsets.UTF_8));
		stdin.flush();
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroyForcibly();
		}
		reader.join(5000);
		return out.toString(StandardCharsets.UTF_8);
	}

	@BeforeClass
	public static void start() throws Exception {
		firstRun = runConsole("ss taddm", "help", "tlink");
	}

	@Test
	public void pluginIsActiveAndWritesItsFiles() throws Exception {
		assertTrue(firstRun, Pattern.compile("ACTIVE\\s+com\\.ibm\\.servicestation\\.taddm_").matcher(firstRun).find());
		String props = Files.readString(COLLATION_PROPERTIES.toPath(), StandardCharsets.ISO_8859_1);
		assertTrue(props.contains("com.collation.pingagent.ports=22,23,135,443,5986"));
		assertTrue(props.contains("com.ibm.taddm.log.split.retention=14"));
		assertTrue(new File("/opt/ibm/taddm/dist/custom/purge_change_history.jy").isFile());
		assertTrue(new File("/opt/ibm/taddm/dist/custom/taddm_archive_721.jy").isFile());
		assertTrue(new File(STATE_DIR, "licenseKey.properties").isFile());
	}

	@Test
	public void consoleCommandsAreRegistered() {
		for (String command : new String[] { "tlink", "texample", "tdelete", "tget", "tstatus", "thealthchk",
				"ttestssh", "tmigrationreset" }) {
			assertTrue(command, firstRun.contains("\t" + command + " "));
		}
		assertTrue(firstRun.contains("---TADDM Api Providers---"));
		assertTrue(firstRun.contains("Usage is: tlink <provider index>"));
	}

	@Test
	public void restartAddsNoPropertyTwice() throws Exception {
		runConsole();
		String props = Files.readString(COLLATION_PROPERTIES.toPath(), StandardCharsets.ISO_8859_1);
		Matcher m = Pattern.compile("(?m)^com\\.collation\\.pingagent\\.ports=").matcher(props);
		int count = 0;
		while (m.find()) {
			count++;
		}
		assertEquals(1, count);
	}
}
