package com.ibm.servicestation.taddm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The start-up migration job (HMC credentials and dynamic scope sets, then PKI credentials), run by the program
 * 30 s after its start against access entries and scope sets put into the discovery server stand-in
 * meanwhile; and the migrations while the server is stopped (bin/control stop).
 */
public class MigrationIT {

	private static final String API = "a = $.context getService ($.context getServiceReference "
			+ "com.ibm.servicestation.model.IModelApiProvider) ; echo ok";

	private static final String MODEL_API = "m = $.context getService ($.context getServiceReference "
			+ "com.ibm.servicestation.model.IModelApi) ; echo ok";

	/** The plug-in's bundle (the one that registers IModelApiProvider), whose classes the migrations are. */
	private static final String PLUGIN = "pb = ($.context getServiceReference com.ibm.servicestation.model.IModelApiProvider) getBundle ; echo ok";

	private static final String HOST_AUTH = "com.collation.platform.security.auth.HostAuth";

	private static final String CONTROL = "/opt/ibm/taddm/dist/bin/control";

	private static String migration(String simpleName) {
		// Loads the class through the plug-in's bundle, where the migration classes are;
		// newInstance gives a fresh migration that runs apart from the job.
		return "($pb loadClass com.ibm.servicestation.taddm.migration." + simpleName + ") newInstance";
	}

	private static void entry(EquinoxConsole c, String name, String authtype, String scopeSetVar) throws Exception {
		// The optional scope restriction binds the entry to the scope set held in that console
		// variable; authtype is the property the migrations rewrite.
		c.run("e = bean com.ibm.servicestation.model.AccessEntry ; $e setName " + name + " ; $e setAuthClassName " + HOST_AUTH
				+ " ; $e setProperty username u-" + name + " ; $e setProperty password p-" + name + " ; $e setProperty authtype "
				+ authtype + (scopeSetVar == null ? "" : " ; $e setScopeRestriction $" + scopeSetVar) + " ; $a addAccessEntry $e");
	}

	private static String authtype(EquinoxConsole c, String name) throws Exception {
		return c.run("($a getAccessEntry " + HOST_AUTH + " " + name + ") getProperty authtype $null").trim();
	}

	private static void control(String command) throws Exception {
		// Fails the test when the control script exits with a nonzero code; inheritIO lets its
		// output show in the test log.
		assertEquals(0, new ProcessBuilder(CONTROL, command).inheritIO().start().waitFor());
	}

	@Test
	public void migrationJobAtStart() throws Exception {
		try (EquinoxConsole c = new EquinoxConsole()) {
			// within the 30 s from the job's activation to its run
			c.run(API);
			// s1 is created disabled; the job is expected to enable it and rename the entry bound
			// to it.
			c.run("s1 = $a addScopeSet lab_AIX_HMCCrt_ ; $a toggleScopeSetStatus lab_AIX_HMCCrt_ $null false ; "
					+ "s2 = $a addScopeSet nokey ; echo ok");
			entry(c, "hmc1_HMCCrt_", "authType_password", "s1");
			entry(c, "def1", "authType_default", null);
			entry(c, "pki1", "authType_pki", null);
			entry(c, "scoped1", "authType_pki_scoped", "s2");
			// Confirms the set starts disabled, so the later true comes from the job.
			assertEquals("false", c.run("($a getScopeSet ($s1 getPid)) isEnabled").trim());

			// until the job's run has made its last change, or 90 s
			String all = "";
			// Each pass reads the authtypes again, but all only after the sleep, so the first
			// check always sees an empty string.
			for (int i = 0; i < 90 && !(all.contains("name=hmc1_SCOPESET_lab_AIX_HMCCrt_") && !all.contains("name=pki1")
					&& authtype(c, "def1").equals("authType_password") && authtype(c, "scoped1").equals("authType_pki")); i++) {
				Thread.sleep(1000);
				all = c.run("$a getAccessEntries");
			}
			assertTrue(all, all.contains("name=hmc1_SCOPESET_lab_AIX_HMCCrt_"));
			assertFalse(all, all.contains("name=hmc1_HMCCrt_"));
			assertEquals("true", c.run("($a getScopeSet ($s1 getPid)) isEnabled").trim());
			assertEquals("authType_password", authtype(c, "def1"));
			assertFalse(all, all.contains("name=pki1"));
			assertEquals("authType_pki", authtype(c, "scoped1"));
		}
	}

	@Test
	public void migrationsWhileServerStopped() throws Exception {
		try (EquinoxConsole c = new EquinoxConsole()) {
			// Taken at about the program's start, as the job's 30 s delay is; waiting until
			// started + 32000 leaves 2 s for the job's run.
			long started = System.currentTimeMillis();
			c.run(API);
			c.run(MODEL_API);
			c.run(PLUGIN);
			c.run("s1 = $a addScopeSet lab_VIOS_HMCCrt_ ; $a toggleScopeSetStatus lab_VIOS_HMCCrt_ $null false ; echo ok");
			entry(c, "hmc2_HMCCrt_", "authType_password", "s1");
			control("stop");
			try {
				// With the server stopped, each migration returns false and logs its message; all
				// is searched because run strips log records.
				assertEquals("false", c.run("(" + migration("DynamicScopeSetMigration") + ") migrate $m").trim());
				assertEquals("false", c.run("(" + migration("CredentialsPkiMigration") + ") migrate $m").trim());
				assertTrue(c.all(), c.all().contains("TADDM not currently started"));
				assertFalse(c.all(), c.all().contains("Error migrating Dynamic Scope Sets"));
				// the job's own run, 30 s after the start, finds the server stopped too
				Thread.sleep(Math.max(0, started + 32000 - System.currentTimeMillis()));
			} finally {
				// In finally, so a failed assertion does not leave the server stopped for the
				// tests that follow.
				control("start");
			}
			// nothing was changed (the server serves again once its components have started)
			String all = "";
			// The first replies after the restart may list nothing; polls up to 60 × 500 ms = 30 s
			// until an entry appears.
			for (int i = 0; i < 60 && !all.contains("name="); i++) {
				Thread.sleep(500);
				all = c.run("$a getAccessEntries");
			}
			assertTrue(all, all.contains("name=hmc2_HMCCrt_"));
			assertFalse(all, all.contains("SCOPESET"));
			assertEquals("false", c.run("($a getScopeSet ($s1 getPid)) isEnabled").trim());
		}
	}
}
