/*
 * Checks that TaddmConnection's copy constructor carries over the SSL flag and the session
 * timeout, reading the private field sessionTmo_ by reflection.
 */
package com.ibm.servicestation.taddm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.servicestation.taddm.properties.CollectionPropertiesTest;

import java.lang.reflect.Field;

import org.junit.Test;

public class TaddmConnectionTest {

	@Test
	public void copyKeepsSslAndSessionTimeout() throws Exception {
		// A default of 10 differs from the 77 set below, so a copy that fell back to the default
		// would fail the check.
		CollectionPropertiesTest.useDefaults("servicestation.session.tmo", "10");
		TaddmConnection conn = new TaddmConnection("host", 9430, "user", "pw");
		conn.setUseSSL(true);
		conn.setSessionTimeout(77);
		TaddmConnection copy = new TaddmConnection(conn);
		assertTrue(copy.isUseSSL());
		Field tmo = TaddmConnection.class.getDeclaredField("sessionTmo_");
		tmo.setAccessible(true);
		assertEquals(77, tmo.getInt(copy));
	}
}
