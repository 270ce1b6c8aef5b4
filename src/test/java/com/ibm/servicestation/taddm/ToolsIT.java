/*
 * Checks the jobs that call the discovery server's command-line tools and db2. The console
 * commands are tstatus, thealthchk, ttestssh and tmigrationreset; the model API covers status,
 * engine restart, runstats, reorg, age-based cleanup and clearing the inventory. Each test starts
 * its own console. The asynchronous DB jobs are awaited with waitForJobs, and the tests then
 * inspect the logs, archives and state files the jobs leave under the workspace. Files a test
 * changes, such as collection.properties, are saved first and restored in finally.
 */
package com.ibm.servicestation.taddm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Test;

/**
 * The jobs that run the discovery server's command-line tools and DB2's db2 (their stand-ins installed by
 * the start command): the console commands, the model API's status and engine restart, and the DB
 * maintenance jobs, with the files and audit entries they leave.
 */
public class ToolsIT {

	private static final String API = "a = $.context getService ($.context getServiceReference "
			+ "com.ibm.servicestation.model.IModelApiProvider) ; echo ok";

	/**
	 * Each of these must appear as "name: started" in tstatus output.
	 */
	private static final String[] COMPONENTS = { "DbInit", "Liberty", "Proxy", "EventsCore", "Topology",
			"DiscoverAdmin", "Discover" };

	private static final String WORKSPACE = "/opt/ibm/servicestation/workspace";

	private static final Path STATE = Paths.get(WORKSPACE, ".metadata/.plugins/com.ibm.servicestation.taddm");

	private static final Path REORG_OUT = Paths.get(WORKSPACE, "logs/cmdbreorg.out");

	private static final Path RUNSTATS_LOG = Paths.get(WORKSPACE, "logs/runstats.log");

	/**
	 * Holds LAST_REORG, the time of the last reorg in milliseconds since the epoch; reorgs writes
	 * it to simulate the age of the last reorg.
	 */
	private static final Path LAST_REORG = STATE.resolve("DBMaintenance.properties");

	/**
	 * 86,400,000 ms. The 24L makes the product a long, so multiplying it by a day count cannot
	 * overflow an int: 31 days is 2,678,400,000, above the int maximum.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	private static String read(Path p) throws Exception {
		return Files.readString(p, StandardCharsets.UTF_8);
	}

	private static void assertAllStarted(String tstatus) {
		for (String component : COMPONENTS) {
			assertTrue(tstatus, tstatus.contains(component + ": started"));
		}
	}

	/** Waits until the model API's DB jobs have finished. */
	private static void waitForJobs(EquinoxConsole c) throws Exception {
		// getTaddmRunningJobs prints nothing once no job runs; the loop polls at most 120 times,
		// 500 ms apart, about 60 s.
		for (int i = 0; i < 120 && !c.run("$a getTaddmRunningJobs").trim().isEmpty(); i++) {
			Thread.sleep(500);
		}
	}

	/**
	 * Runs performDBMaintenance after the last reorg was the given number of days ago; true if it reorganised
	 * the tables (and so recorded the reorg).
	 */
	private static boolean reorgs(EquinoxConsole c, String force, long daysAgo) throws Exception {
		// For example, daysAgo 29 stores a time 2,505,600,000 ms before now.
		String last = "LAST_REORG=" + (System.currentTimeMillis() - daysAgo * DAY);
		Files.writeString(LAST_REORG, last + "\n");
		// Both outputs are deleted first, so finding them afterwards shows that this call produced
		// them.
		Files.deleteIfExists(REORG_OUT);
		Files.deleteIfExists(RUNSTATS_LOG);
		c.run("$a performDBMaintenance " + force);
		assertTrue(Files.exists(RUNSTATS_LOG));
		// The reorg output must exist exactly when the job replaced the stored LAST_REORG, so a
		// reorg always records itself and a skipped one leaves the old value.
		assertEquals(Files.exists(REORG_OUT), !read(LAST_REORG).contains(last));
		return Files.exists(REORG_OUT);
	}

	@Test
	public void consoleCommandsRunTheTools() throws Exception {
		Path settings = STATE.resolve("etc/collection.properties");
		// The test appends timeouts to this file, so its bytes are saved here and written back in
		// finally.
		byte[] original = Files.readAllBytes(settings);
		try (EquinoxConsole c = new EquinoxConsole()) {
			assertAllStarted(c.run("tstatus"));

			assertTrue(c.run("thealthchk").contains("26 - checkDBStats"));
			// Each pair holds thealthchk's arguments and text its output must contain; every form
			// must also end with RC = 0.
			String[][] forms = { { "-info", "Groups:" }, { "-list", "checkCompsysAging" }, { "-g db", "7 module(s) run" },
					{ "checkTaddmStatus", "server version 1.0, discovery Idle" }, { "26", "checkDBStats: OK" },
					{ "-all", "27 module(s) run" } };
			for (String[] form : forms) {
				String out = c.run("thealthchk " + form[0]);
				assertTrue(out, out.contains(form[1]) && out.contains("RC = 0"));
			}
			String unknown = c.run("thealthchk noSuchModule");
			assertTrue(unknown, unknown.contains("Unknown module: noSuchModule") && unknown.contains("RC = 2"));

			c.run(API);
			c.run("e = bean com.ibm.servicestation.model.AccessEntry ; $e setName h1 ; $e setAuthClassName "
					+ "com.collation.platform.security.auth.HostAuth ; $e setProperty username nobody1 ; "
					+ "$e setProperty password wrong1 ; $a addAccessEntry $e");
			// The entry added above has a wrong password, so the SSH test lists the attempt and
			// ends with RC = 1.
			String ssh = c.run("ttestssh 127.0.0.1");
			assertTrue(ssh, ssh.contains("Trying access entry \"h1\": nobody1@127.0.0.1 with password") && ssh.contains("RC = 1"));

			String reset = c.run("tmigrationreset");
			assertTrue(reset, reset.contains("Database migration status set to complete") && reset.contains("RC = 0"));
			assertTrue(c.run("tfoo").contains("Compare = 0"));

			// a health check that outlasts its timeout (collection.properties) is given up with RC -1
			Files.writeString(settings, "com.ibm.servicestation.healthCheck.timeOut=0\n"
					+ "com.ibm.servicestation.healthCheck.coreDump.timeOut=0\n", StandardOpenOption.APPEND);
			assertTrue(c.run("thealthchk checkDBStats").contains("RC = -1"));
		} finally {
			Files.write(settings, original);
		}
	}

	@Test
	public void statusAndEngineRestart() throws Exception {
		try (EquinoxConsole c = new EquinoxConsole()) {
			c.run(API);
			assertEquals("true", c.run("($a getStatus $null) isOK").trim());
			String children = c.run("($a getStatus $null) getChildren");
			assertTrue(children, children.contains("TADDM version: 1.0") && children.contains("labelIdle"));

			// The restart runs while the test keeps typing. After 2 s it must show as in progress,
			// and Discover as stopped, in both the status message and tstatus.
			c.run("$a performEngineRestart &");
			Thread.sleep(2000);
			assertTrue(c.run("$a isEngineRestartInProgress").contains("true"));
			assertTrue(c.run("($a getStatus $null) getMessage").contains("restart of the discovery server is in progress"));
			assertTrue(c.run("tstatus").contains("Discover: stopped"));
			String inProgress = "true";
			// Polls every 3 s, at most 60 times (about 3 minutes), until the restart is no longer
			// in progress; afterwards all components must be started again.
			for (int i = 0; i < 60 && inProgress.contains("true"); i++) {
				Thread.sleep(3000);
				inProgress = c.run("$a isEngineRestartInProgress");
			}
			assertTrue(inProgress, inProgress.contains("false"));
			assertAllStarted(c.run("tstatus"));
		}
	}

	@Test
	public void dbMaintenanceJobs() throws Exception {
		Path audit = Paths.get(WORKSPACE, ".metadata/audit.log");
		File archives = new File(WORKSPACE, "inventoryCleanupArchives");
		try (EquinoxConsole c = new EquinoxConsole()) {
			c.run(API);
			c.run("tlink 0");
			c.run("texample create computer_system 3");
			// The audit log's size before the jobs, so only the entries this test adds are checked
			// at the end.
			long auditBefore = Files.exists(audit) ? Files.size(audit) : 0;

			c.run("$a runstatsDB admin1 ; $a reorgDB admin1");
			waitForJobs(c);
			assertTrue(read(RUNSTATS_LOG).contains("RUNSTATS ON TABLE DB2INST1.LINUXUNITARYCOMPUTERSYSTEM WITH DISTRIBUTION"));
			assertTrue(read(REORG_OUT).contains("reorg table db2inst1.\"LINUXUNITARYCOMPUTERSYSTEM\"\n"
					+ "DB20000I  The REORG command completed successfully."));

			// reorg at most every 30 days unless forced; runstats every time
			assertFalse(reorgs(c, "false", 29));
			assertTrue(reorgs(c, "false", 31));
			assertTrue(reorgs(c, "true", 1));
			// a table name outside the reorg line check (ODD-TABLE) abandons the reorg, and it is not recorded
			HttpURLConnection put = (HttpURLConnection) new URL("http://127.0.0.1:9430/rest/model/ModelObject").openConnection();
			put.setRequestMethod("PUT");
			put.setDoOutput(true);
			put.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
					"administrator:collation".getBytes(StandardCharsets.UTF_8)));
			put.getOutputStream().write("<results><Odd-Table><name>odd1</name></Odd-Table></results>".getBytes(StandardCharsets.UTF_8));
			assertEquals(200, put.getResponseCode());
			assertFalse(reorgs(c, "true", 1));

			// objects younger than the age are kept; older ones are archived, then deleted
			c.run("$a deleteCDMObjectsExceedingAge 1 [ComputerSystem] $null");
			assertEquals("3", c.run("texample count").trim());
			archives.mkdirs();
			List<String> before = Arrays.asList(archives.list());
			c.run("$a deleteCDMObjectsExceedingAge 0 [ComputerSystem] $null");
			assertEquals("0", c.run("texample count").trim());
			// Only archive names absent before the cleanup count, so earlier archives in the
			// folder do not disturb the check.
			File[] added = archives.listFiles((d, n) -> !before.contains(n));
			assertEquals(1, added.length);
			try (ZipFile zip = new ZipFile(added[0])) {
				String xml = new String(zip.getInputStream(zip.getEntry("ComputerSystem.xml")).readAllBytes(), StandardCharsets.UTF_8);
				// The archived XML holds the three example systems, each marked RestExample once.
				assertEquals(3, xml.split("RestExample", -1).length - 1);
			}
			assertEquals(String.valueOf(before.size() + 1), c.run("($a getInventoryCleanupArchives $null $null) size").trim());
			// the second page of one archive
			c.run("r = bean com.ibm.servicestation.model.ResultsProperties ; $r setPosition 1 ; $r setFetchSize 1");
			// Position 1 with fetch size 1 asks for the second archive; with no earlier archives
			// only one exists, so the page is empty.
			assertEquals(before.isEmpty() ? "0" : "1", c.run("($a getInventoryCleanupArchives $null $r) size").trim());
			// the change history purge that it ran (its output goes to the debug log only), as taddmusr with db2
			Process purge = new ProcessBuilder("sudo", "-u", "taddmusr", "/opt/ibm/taddm/dist/bin/jython_coll",
					"/opt/ibm/taddm/dist/custom/purge_change_history.jy", "-d", "0").redirectErrorStream(true).start();
			String purged = new String(purge.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertEquals(purged, 0, purge.waitFor());
			assertTrue(purged, purged.contains("delete from change_history where persist_time < "));

			// The migration file is deleted so that finding status=complete afterwards shows
			// clearInventoryData wrote it.
			Path migration = Paths.get("/opt/ibm/taddm/dist/var/standin-migration.properties");
			Files.deleteIfExists(migration);
			c.run("texample create computer_system 2");
			c.run("$a clearInventoryData admin1");
			waitForJobs(c);
			assertEquals("0", c.run("texample count").trim());
			// Clearing the inventory also removes every cleanup archive.
			assertEquals(0, archives.listFiles().length);
			assertTrue(read(migration).contains("status=complete"));

			// Only text written after the earlier size is searched; each job must have left a
			// success entry naming user admin1 and the service pid.
			String entries = read(audit).substring((int) auditBefore);
			for (String key : new String[] { "labelAuditDbRunstatsSuccess", "labelAuditDbReorgSuccess", "labelAuditDbRecreateSuccess" }) {
				assertTrue(entries, entries.contains("user=admin1 pid=com.ibm.servicestation.taddm.model.TaddmModelApiService OK " + key));
			}
		}
	}
}
