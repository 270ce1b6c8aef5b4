// Stand-in replacement of the outside library class com.tivoli.snmp.UsmExtend, written from its
// callers; it hands on to the USM (org.snmp4j.security.USM) of the shared SNMP4J engine.
package com.tivoli.snmp;

import org.snmp4j.smi.OctetString;

/** User-table upkeep of the shared SNMPv3 user-based security model. */
public final class UsmExtend {

	private UsmExtend() {
	}

	/** Removes every entry (and so its keys) of the named user from the shared user table. */
	public static void clearUser(String userName) {
		SnmpAPI.snmp().getUSM().removeAllUsers(new OctetString(userName));
	}
}
