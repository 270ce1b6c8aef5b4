// Stand-in replacement of the outside library class com.tivoli.snmp.SnmpSession, written from its
// callers; it hands on to SNMP4J (org.snmp4j): SNMPv1 community requests over UDP.
package com.tivoli.snmp;

import java.io.IOException;
import java.net.InetAddress;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;

/** An SNMPv1 session with one agent on port 161. */
public class SnmpSession {

	private static final int SNMP_PORT = 161;

	private final CommunityTarget<UdpAddress> target;

	private SnmpSession(UdpAddress address, String community) {
		target = new CommunityTarget<>(address, new OctetString(community));
		target.setVersion(SnmpConstants.version1);
	}

	/** Opens a session with the agent at host; its requests (gets) carry the read community. */
	public static SnmpSession open(String host, String readCommunity, String writeCommunity) throws IOException {
		return new SnmpSession(new UdpAddress(InetAddress.getByName(host), SNMP_PORT), readCommunity);
	}

	/** A new, empty request PDU. */
	public SnmpPDU makePDU() {
		return new SnmpPDU();
	}

	/** Sends the request and returns the agent's response. */
	public SnmpPDU send(SnmpPDU request) throws IOException {
		return SnmpAPI.send(request.fill(new PDU()), target);
	}
}
