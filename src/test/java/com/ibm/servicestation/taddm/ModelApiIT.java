/*
 * Exercises the model API's create, read, update and delete paths for access entries, scope sets
 * and scope elements. Each test binds the IModelApiProvider service to $a and keeps the created
 * objects in console variables that later commands reuse. Failing calls print their error, and the
 * shell keeps the exception in $exception. The tests then check the numeric code it carries, which
 * differs for a duplicate entry (11), a duplicate set (12), a duplicate element (13) and a missing
 * set (18).
 */
package com.ibm.servicestation.taddm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The model API's access entry, scope set and scope element jobs, called at the console as the appliance
 * calls the plug-in's IModelApiProvider service, against the discovery server stand-in.
 */
public class ModelApiIT {

	private static final String API = "a = $.context getService ($.context getServiceReference "
			+ "com.ibm.servicestation.model.IModelApiProvider) ; echo ok";

	private static final String HOST_AUTH = "com.collation.platform.security.auth.HostAuth";

	@Test
	public void accessEntries() throws Exception {
		try (EquinoxConsole c = new EquinoxConsole()) {
			c.run(API);
			// n1 is a HostAuth entry with username and password, and n2 a WindowsHostAuth entry
			// with a username only, so the listing covers two auth classes.
			c.run("e = bean com.ibm.servicestation.model.AccessEntry ; $e setName n1 ; $e setAuthClassName " + HOST_AUTH
					+ " ; $e setProperty username root ; $e setProperty password pw1 ; $a addAccessEntry $e");
			c.run("f = bean com.ibm.servicestation.model.AccessEntry ; $f setName n2 ; $f setAuthClassName "
					+ "com.collation.platform.security.auth.WindowsHostAuth ; $f setProperty username admin ; $a addAccessEntry $f");
			String all = c.run("$a getAccessEntries");
			assertTrue(all, all.contains("name=n1") && all.contains("name=n2"));
			// the server's default credentials are not listed
			assertFalse(all, all.contains("name=default"));

			// The entry is fetched by auth class and name, then again by its pid alone; the pid
			// lookup must return the stored username and password.
			c.run("x = $a getAccessEntry " + HOST_AUTH + " n1 ; echo ok");
			String pid = c.run("$x getPid").trim();
			String byPid = c.run("$a getAccessEntry " + pid);
			assertTrue(byPid, byPid.contains("password=pw1") && byPid.contains("username=root"));
			long before = Long.parseLong(c.run("$x getPasswordLastchanged").trim());

			// The 20 ms pause makes the new timestamp set below strictly greater than the one read
			// before it.
			Thread.sleep(20);
			c.run("$x setProperty password pw1-new ; $x setPasswordLastchanged ((new java.util.Date) getTime)");
			assertEquals("true", c.run("$a updateAccessEntry $x").trim());
			String changed = c.run("$a getAccessEntry " + pid);
			assertTrue(changed, changed.contains("password=pw1-new"));
			long after = Long.parseLong(c.run("($a getAccessEntry " + pid + ") getPasswordLastchanged").trim());
			assertTrue(after > before);

			assertEquals("true", c.run("$a deleteAccessEntry $x").trim());
			assertFalse(c.run("$a getAccessEntries").contains("name=n1"));

			// $f was already added above, so adding it again must fail, and the message says so.
			assertTrue(c.run("$a addAccessEntry $f").contains("already exists"));
			assertEquals("11", c.run("$exception getCode").trim());
		}
	}

	@Test
	public void scopeSetsAndElements() throws Exception {
		try (EquinoxConsole c = new EquinoxConsole()) {
			c.run(API);
			c.run("s1 = $a addScopeSet set1 ; s2 = $a addScopeSet set2 ; echo ok");
			// A second set with the existing name set1 must fail with code 12.
			c.run("$a addScopeSet set1");
			assertEquals("12", c.run("$exception getCode").trim());

			c.run("e1 = bean com.ibm.servicestation.model.IpAddressScope ; $e1 setName addr1 ; $e1 setIpAddress 10.0.0.5 ; "
					+ "$a addScopeElement ($s1 getPid) $e1 []");
			c.run("e2 = bean com.ibm.servicestation.model.IpRangeScope ; $e2 setName range1 ; $e2 setStart 10.0.1.1 ; "
					+ "$e2 setEnd 10.0.1.50 ; $a addScopeElement ($s1 getPid) $e2 []");
			c.run("x = bean com.ibm.servicestation.model.IpAddressScope ; $x setName excl1 ; $x setIpAddress 10.0.2.7 ; "
					+ "e3 = bean com.ibm.servicestation.model.IpNetworkScope ; $e3 setName net1 ; $e3 setIpAddress 10.0.2.0 ; "
					+ "$e3 setSubnetMask 255.255.255.0 ; $a addScopeElement ($s1 getPid) $e3 [$x]");
			// $e1 is already in set1, so adding it again must fail with code 13, and the set keeps
			// its three elements.
			c.run("$a addScopeElement ($s1 getPid) $e1 []");
			assertEquals("13", c.run("$exception getCode").trim());
			// Elements come back in the order they were added, so index 2 is net1 with its address
			// and mask.
			assertEquals("3", c.run("(($a getScopeSet ($s1 getPid)) getScopeElements) size").trim());
			String net = c.run("(($a getScopeSet ($s1 getPid)) getScopeElements) get 2");
			assertTrue(net, net.contains("10.0.2.0") && net.contains("255.255.255.0"));

			// moveScopes takes the list of element pids, the source set's pid and the target set's
			// pid. Afterwards set1 holds 2 elements and net1 is the first in set2.
			c.run("mv = (($a getScopeSet ($s1 getPid)) getScopeElements) get 2 ; "
					+ "$a moveScopes [($mv getPid)] ($s1 getPid) ($s2 getPid)");
			assertEquals("2", c.run("(($a getScopeSet ($s1 getPid)) getScopeElements) size").trim());
			String moved = c.run("(($a getScopeSet ($s2 getPid)) getScopeElements) get 0");
			assertTrue(moved, moved.contains("net1"));

			// importScopeElements replaces set2's elements, so net1 goes; the append variant below
			// adds, leaving imp1 and imp2, two in all.
			c.run("m1 = bean com.ibm.servicestation.model.IpAddressScope ; $m1 setName imp1 ; $m1 setIpAddress 10.0.3.1 ; "
					+ "$a importScopeElements ($s2 getPid) [$m1]");
			c.run("m2 = bean com.ibm.servicestation.model.IpAddressScope ; $m2 setName imp2 ; $m2 setIpAddress 10.0.3.2 ; "
					+ "$a importScopeElementsAppend ($s2 getPid) [$m2]");
			assertEquals("2", c.run("(($a getScopeSet ($s2 getPid)) getScopeElements) size").trim());
			assertFalse(c.run("(($a getScopeSet ($s2 getPid)) getScopeElements) get 0").contains("net1"));

			// Pruning empties set1's elements but keeps the set, so two scope sets remain.
			c.run("$a pruneScopeElements ($s1 getPid)");
			assertEquals("", c.run("($a getScopeSet ($s1 getPid)) getScopeElements").trim());
			assertEquals("2", c.run("($a getScopeSets false) size").trim());

			// The set is disabled by name and pid, and the JSON list then reports "enabled":false
			// for it.
			c.run("$a toggleScopeSetStatus set2 ($s2 getPid) false");
			String json = c.run("$a getJsonScopeSetList");
			assertTrue(json, json.contains("\"name\":\"set1\"") && json.contains("\"name\":\"set2\""));
			assertTrue(json, json.contains("\"enabled\":false"));

			assertEquals("true", c.run("$a deleteScopeSet $s1").trim());
			assertFalse(c.run("$a getJsonScopeSetList").contains("set1"));
			// After the delete, looking the set up by its old pid must fail with code 18.
			c.run("$a getScopeSet ($s1 getPid)");
			assertEquals("18", c.run("$exception getCode").trim());
		}
	}
}
