package com.ibm.servicestation.taddm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The start-up migrations (HMC credentials and dynamic scope sets, then PKI credentials), run at the console
 * through the appliance's IModelApi service against access entries and scope sets put into the discovery
 * server stand-in beforehand; and their retry while the server is stopped (bin/control stop).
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
		return "($pb loadClass com.ibm.servicestation.taddm.migration." + simpleName + ") newInstance";
	}

	private static void entry(EquinoxConsole c, String name, String authtype, String scopeSetVar) throws Exception {
		c.run("e = bean com.ibm.servicestation.model.AccessEntry ; $e setName " + name + " ; $e setAuthClassName " + HOST_AUTH
				+ " ; $e setProperty username u-" + name + " ; $e setProperty password p-" + name + " ; $e setProperty authtype "
				+ authtype + (scopeSetVar == null ? "" : " ; $e setScopeRestriction $" + scopeSetVar) + " ; $a addAccessEntry $e");
	}

	private static String authtype(EquinoxConsole c, String name) throws Exception {
		return c.run("($a getAccessEntry " + HOST_AUTH + " " + name + ") getProperty authtype $null").trim();
	}

	private static void control(String command) throws Exception {
		assertEquals(0, new ProcessBuilder(CONTROL, command).inheritIO().start().waitFor());
	}

	@Test
	public void hmcCredentialsAndScopeSets() throws Exception {
		try (EquinoxConsole c = new EquinoxConsole()) {
			c.run(API);
			c.run(MODEL_API);
			c.run(PLUGIN);
			c.run("s1 = $a addScopeSet lab_AIX_HMCCrt_ ; s2 = $a addScopeSet lab_LINUX_VmwareCrt_ ; s3 = $a addScopeSet other ; echo ok");
			for (String s : new String[] { "lab_AIX_HMCCrt_", "lab_LINUX_VmwareCrt_", "other" }) {
				c.run("$a toggleScopeSetStatus " + s + " $null false");
			}
			assertEquals("false", c.run("($a getScopeSet ($s1 getPid)) isEnabled").trim());
			entry(c, "hmc1_HMCCrt_", "authType_password", "s1");
			entry(c, "plain1", "authType_password", "s3");

			assertEquals("true", c.run("(" + migration("DynamicScopeSetMigration") + ") migrate $m").trim());

			String all = c.run("$m getAccessEntriesUserThread");
			assertTrue(all, all.contains("name=hmc1_SCOPESET_lab_AIX_HMCCrt_"));
			assertFalse(all, all.contains("name=hmc1_HMCCrt_"));
			assertTrue(all, all.contains("name=plain1"));
			c.run("n = $a getAccessEntry " + HOST_AUTH + " hmc1_SCOPESET_lab_AIX_HMCCrt_ ; echo ok");
			assertEquals("u-hmc1_HMCCrt_", c.run("$n getProperty username $null").trim());
			assertEquals("p-hmc1_HMCCrt_", c.run("$n getProperty password $null").trim());
			assertEquals("authType_password", c.run("$n getProperty authtype $null").trim());
			assertEquals("lab_AIX_HMCCrt_", c.run("($n getScopeRestriction) getName").trim());

			assertEquals("true", c.run("($a getScopeSet ($s1 getPid)) isEnabled").trim());
			assertEquals("true", c.run("($a getScopeSet ($s2 getPid)) isEnabled").trim());
			assertEquals("false", c.run("($a getScopeSet ($s3 getPid)) isEnabled").trim());

			// a second run finds nothing left to migrate
			assertEquals("true", c.run("(" + migration("DynamicScopeSetMigration") + ") migrate $m").trim());
			assertTrue(c.run("$m getAccessEntriesUserThread").contains("name=hmc1_SCOPESET_lab_AIX_HMCCrt_"));
		}
	}

	@Test
	public void pkiCredentials() throws Exception {
		try (EquinoxConsole c = new EquinoxConsole()) {
			c.run(API);
			c.run(MODEL_API);
			c.run(PLUGIN);
			c.run("s = $a addScopeSet nokey ; echo ok");
			entry(c, "def1", "authType_default", null);
			entry(c, "scoped1", "authType_pki_scoped", "s");
			entry(c, "pki1", "authType_pki", null);
			entry(c, "pki2", "authType_pki", "s");
			entry(c, "pw1", "authType_password", null);

			assertEquals("true", c.run("(" + migration("CredentialsPkiMigration") + ") migrate $m").trim());

			assertEquals("authType_password", authtype(c, "def1"));
			assertEquals("authType_pki", authtype(c, "scoped1"));
			assertEquals("authType_password", authtype(c, "pw1"));
			String all = c.run("$m getAccessEntriesUserThread");
			assertFalse(all, all.contains("name=pki1"));
			assertFalse(all, all.contains("name=pki2"));
		}
	}

	@Test
	public void retriesWhileServerStopped() throws Exception {
		try (EquinoxConsole c = new EquinoxConsole()) {
			c.run(API);
			c.run(MODEL_API);
			c.run(PLUGIN);
			c.run("s1 = $a addScopeSet lab_VIOS_HMCCrt_ ; echo ok");
			entry(c, "hmc2_HMCCrt_", "authType_password", "s1");
			control("stop");
			try {
				assertEquals("false", c.run("(" + migration("DynamicScopeSetMigration") + ") migrate $m").trim());
				assertEquals("false", c.run("(" + migration("CredentialsPkiMigration") + ") migrate $m").trim());
				assertTrue(c.all(), c.all().contains("TADDM not currently started"));
				assertFalse(c.all(), c.all().contains("Error migrating Dynamic Scope Sets"));
			} finally {
				control("start");
			}
			String done = "false";
			long end = System.currentTimeMillis() + 60000;
			while (!"true".equals(done) && System.currentTimeMillis() < end) {
				Thread.sleep(2000);
				done = c.run("(" + migration("DynamicScopeSetMigration") + ") migrate $m").trim();
			}
			assertEquals("true", done);
			assertTrue(c.run("$m getAccessEntriesUserThread").contains("name=hmc2_SCOPESET_lab_VIOS_HMCCrt_"));
		}
	}
}
