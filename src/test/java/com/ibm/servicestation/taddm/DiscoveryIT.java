/*
 * Drives the plug-in's model API through one EquinoxConsole session per test. Each test first
 * binds the IModelApiProvider service to $a with API, then types shell commands and asserts on
 * their printed output, and also checks files under the discovery server's install directory.
 * Console variables such as $s, $d1 and $r1 persist across run calls within one session, so later
 * commands rely on earlier ones having set them. Discovery runs are asynchronous, so the tests
 * poll them every 500 ms, at most 60 times (about 30 s), before asserting.
 */
package com.ibm.servicestation.taddm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * The model API's discovery, profile, sensor and inventory jobs, called at the console as the appliance
 * calls the plug-in's service, against the discovery server stand-in.
 */
public class DiscoveryIT {

	/**
	 * Stores the looked-up service in the console variable a; the trailing echo gives the command
	 * a short, known output.
	 */
	private static final String API = "a = $.context getService ($.context getServiceReference "
			+ "com.ibm.servicestation.model.IModelApiProvider) ; echo ok";

	/**
	 * Creates scope set set1, kept as $s, and adds one IP address element to it with an empty
	 * exclusion list; the discovery starts below use [$s] as their scope.
	 */
	private static final String SCOPE_SET = "s = $a addScopeSet set1 ; e = bean com.ibm.servicestation.model.IpAddressScope ; "
			+ "$e setName a1 ; $e setIpAddress 10.0.0.1 ; $a addScopeElement ($s getPid) $e [] ; echo ok";

	/** Polls the run's status until it is finished (2). */
	static void waitFinished(EquinoxConsole c, String run) throws Exception {
		// The run expression is wrapped in parentheses so it is evaluated before getStatus is
		// applied to it. After 60 polls the loop simply ends, so callers must assert on the run
		// themselves afterwards.
		for (int i = 0; i < 60 && !"2".equals(c.run("(" + run + ") getStatus").trim()); i++) {
			Thread.sleep(500);
		}
	}

	@Test
	public void discoveryRuns() throws Exception {
		try (EquinoxConsole c = new EquinoxConsole()) {
			c.run(API);
			c.run(SCOPE_SET);
			// Starting a run with no scope set ($null) must fail; the shell keeps the caught
			// exception in $exception, whose code is read back here.
			c.run("$a startDiscovery run0 $null \"Level 2 Discovery\"");
			assertEquals("10", c.run("$exception getCode").trim());

			// The run id must be all digits, because it also names the sensor log directory
			// checked below.
			String runId = c.run("d1 = $a startDiscovery run1 [$s] \"Level 2 Discovery\" ; $d1 getRunId").trim();
			assertTrue(runId, runId.matches("\\d+"));
			c.run("r1 = ($a getDiscoveryRuns $null $null) get 0 ; echo ok");
			// Deleting the run while it is still going must fail with code 19; the same call
			// succeeds at the end, once the run has finished.
			c.run("$a deleteDiscoveryRun ($r1 getPid) true");
			assertEquals("19", c.run("$exception getCode").trim());
			waitFinished(c, "$a getDiscoveryRun ($r1 getPid)");
			String run = c.run("$a getDiscoveryRun ($r1 getPid)");
			assertTrue(run, run.contains("run1"));
			int logs = Integer.parseInt(c.run("($a getDiscoveryRun ($r1 getPid)) getSensorLogCount").trim());
			assertTrue(logs > 0);
			// Each sensor log the run reports has exactly one file in the run's directory under
			// the sensor log folder.
			assertEquals(logs, new File("/opt/ibm/taddm/dist/log/sensors/" + runId).list().length);
			String text = c.run("$a getDiscoveryRunSensorLogText ((($a getDiscoveryRunSensorLogs $null ($r1 getRunId) $null) get 0) getPid)");
			assertTrue(text, text.contains("run1"));

			c.run("d2 = $a startDiscovery run2 [$s] \"Level 1 Discovery\" ; echo ok");
			String abort = c.run("$a abortDiscovery ($d2 getRunId)");
			String runs = "";
			// Each poll prints one line per run with its name, status and termination type.
			for (int i = 0; i < 60 && !runs.contains("run2 2 1"); i++) {
				Thread.sleep(500);
				runs = c.run("each ($a getDiscoveryRuns $null $null) { echo ($it getName) ($it getStatus) ($it getTerminationType) }");
			}
			// the aborted run is finished with the aborted termination
			assertTrue(abort + runs, runs.contains("run2 2 1"));

			// Deleting the finished run with true also removes its sensor log directory, and the
			// run drops out of the run list.
			assertEquals("true", c.run("$a deleteDiscoveryRun ($r1 getPid) true").trim());
			assertFalse(new File("/opt/ibm/taddm/dist/log/sensors/" + runId).exists());
			assertFalse(c.run("$a getDiscoveryRuns $null $null").contains("run1"));
		}
	}

	@Test
	public void profilesAndSensors() throws Exception {
		try (EquinoxConsole c = new EquinoxConsole()) {
			c.run(API);
			assertEquals("3", c.run("($a getProfiles false) size").trim());
			assertEquals("6", c.run("($a getSensors) size").trim());
			c.run("$a updateSensorTimeout LinuxWrapSensor 90");
			String props = Files.readString(Paths.get("/opt/ibm/taddm/dist/etc/collation.properties"),
					StandardCharsets.ISO_8859_1);
			assertTrue(props.contains("com.collation.discover.agent.LinuxWrapSensor.timeout=5400000"));
			c.run("$a updateSensorTimeout LinuxWrapSensor 60");
			assertEquals("true", c.run("$a isComputerSystem com.collation.platform.model.topology.sys.aix.AixUnitaryComputerSystem").trim());
			assertEquals("false", c.run("$a isComputerSystem com.collation.platform.model.topology.storage.TapeLibrary").trim());
			assertEquals("true", c.run("$a deleteDiscoveryProfile ((($a getProfiles false) get 2) getPid)").trim());
			assertEquals("2", c.run("($a getProfiles false) size").trim());
		}
	}

	@Test
	public void inventoryAndExport() throws Exception {
		File exports = Files.createTempDirectory("exports").toFile();
		File work = Files.createTempDirectory("work").toFile();
		try (EquinoxConsole c = new EquinoxConsole()) {
			c.run(API);
			c.run("tlink 0");
			c.run("texample create computer_system 3");
			String names = c.run("$a getInventoryDatasetNames $null");
			assertTrue(names, names.contains("computer-systems"));
			String counts = c.run("$a getInventoryCounts $null [computer-systems tape-libraries]");
			assertTrue(counts, counts.replaceAll("\\s+", " ").contains("3 0"));
			c.run("rp = bean com.ibm.servicestation.model.ResultsProperties ; $rp setFetchSize 100 ; echo ok");
			assertEquals("3", c.run("($a getInventoryObjects $null computer-systems $rp) size").trim());
			c.run("p = proxy " + exports + " ; $a exportInventory $null $p " + work);
		}
		File[] exported = exports.listFiles()[0].listFiles();
		String all = "";
		for (File f : exported) {
			all += f.getName() + " ";
		}
		assertTrue(all, all.contains("index.xml") && all.contains("ComputerSystem.xml"));
	}
}
