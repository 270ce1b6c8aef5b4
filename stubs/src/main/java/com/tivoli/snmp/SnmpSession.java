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

	private final CommunityTarget<UdpAddress> readTarget;
	private final CommunityTarget<UdpAddress> writeTarget;

	private SnmpSession(UdpAddress address, String readCommunity, String writeCommunity) {
		readTarget = target(address, readCommunity);
		writeTarget = target(address, writeCommunity);
	}

	private static CommunityTarget<UdpAddress> target(UdpAddress address, String community) {
		CommunityTarget<UdpAddress> target = new CommunityTarget<>(address, new OctetString(community));
		target.setVersion(SnmpConstants.version1);
		return target;
	}

	/** Opens a session with the agent at host; sets use the write community, all else the read one. */
	public static SnmpSession open(String host, String readCommunity, String writeCommunity) throws IOException {
		return new SnmpSession(new UdpAddress(InetAddress.getByName(host), SNMP_PORT), readCommunity, writeCommunity);
	}

	/** A new, empty request PDU. */
	public SnmpPDU makePDU() {
		return new SnmpPDU();
	}

	/** Sends the request and returns the agent's response. */
	public SnmpPDU send(SnmpPDU request) throws IOException {
		PDU pdu = request.fill(new PDU());
		return SnmpAPI.send(pdu, pdu.getType() == PDU.SET ? writeTarget : readTarget);
	}
}
