// Stand-in replacement of the outside library class com.tivoli.snmp.SnmpV3Session, written from its
// callers; it hands on to SNMP4J (org.snmp4j): SNMPv3 requests over UDP with the user-based
// security model (USM).
package com.tivoli.snmp;

import java.io.IOException;
import java.net.InetAddress;

import org.snmp4j.ScopedPDU;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;

/** An SNMPv3 session with one agent. */
public class SnmpV3Session {

	private final UserTarget<UdpAddress> target;
	private final OctetString contextEngineId;
	private final OctetString contextName;

	private SnmpV3Session(UserTarget<UdpAddress> target, OctetString contextEngineId, OctetString contextName) {
		this.target = target;
		this.contextEngineId = contextEngineId;
		this.contextName = contextName;
	}

	/**
	 * Opens a session whose keys come from the password; the given keys (authKey, privKey,
	 * keysLocalized) are not used.
	 *
	 * @param securityLevel 1 noAuthNoPriv, 2 authNoPriv, 3 authPriv
	 * @param authProtocol 0 none, 1 MD5, 2 SHA
	 * @param privProtocol 0 none, 1 DES
	 * @param discoverEngineId find the agent's engine ID now and bind the user to it
	 */
	public static SnmpV3Session open(String host, int retries, int retryInterval, int port, int maxMessageLength,
			int securityLevel, com.tivoli.snmp.data.OctetString contextEngineId,
			com.tivoli.snmp.data.OctetString contextName, String securityName, String password,
			com.tivoli.snmp.data.OctetString authKey, com.tivoli.snmp.data.OctetString privKey,
			boolean keysLocalized, int authProtocol, int privProtocol, boolean discoverEngineId) throws IOException {
		UserTarget<UdpAddress> target = target(host, retries, retryInterval, port, maxMessageLength, securityLevel,
				securityName);
		addUser(target, new OctetString(securityName), authProtocol, password, privProtocol, null, discoverEngineId);
		return new SnmpV3Session(target, octets(contextEngineId), octets(contextName));
	}

	/**
	 * Opens a session whose authentication and privacy keys come from the two passwords.
	 *
	 * @param securityLevel 1 noAuthNoPriv, 2 authNoPriv, 3 authPriv
	 * @param authProtocol 0 none, 1 MD5, 2 SHA
	 * @param privProtocol 0 none, 1 DES
	 * @param discoverEngineId find the agent's engine ID now and bind the user to it
	 */
	public static SnmpV3Session open(String host, int retries, int retryInterval, int port, int maxMessageLength,
			int securityLevel, com.tivoli.snmp.data.OctetString contextEngineId,
			com.tivoli.snmp.data.OctetString contextName, String securityName, String password, String privPassword,
			int authProtocol, int privProtocol, boolean discoverEngineId) throws IOException {
		UserTarget<UdpAddress> target = target(host, retries, retryInterval, port, maxMessageLength, securityLevel,
				securityName);
		addUser(target, new OctetString(securityName), authProtocol, password, privProtocol, privPassword,
				discoverEngineId);
		return new SnmpV3Session(target, octets(contextEngineId), octets(contextName));
	}

	private static UserTarget<UdpAddress> target(String host, int retries, int retryInterval, int port,
			int maxMessageLength, int securityLevel, String securityName) throws IOException {
		UserTarget<UdpAddress> target = new UserTarget<>();
		target.setAddress(new UdpAddress(InetAddress.getByName(host), port));
		target.setVersion(SnmpConstants.version3);
		target.setRetries(retries);
		target.setTimeout(retryInterval);
		target.setMaxSizeRequestPDU(maxMessageLength);
		target.setSecurityLevel(securityLevel);
		target.setSecurityName(new OctetString(securityName));
		return target;
	}

	private static void addUser(UserTarget<UdpAddress> target, OctetString name, int authProtocol, String password,
			int privProtocol, String privPassword, boolean discoverEngineId) {
		UsmUser user = new UsmUser(name, authOid(authProtocol), password == null ? null : new OctetString(password),
				privOid(privProtocol), privPassword == null ? null : new OctetString(privPassword));
		USM usm = SnmpAPI.snmp().getUSM();
		if (discoverEngineId) {
			usm.addUser(name, new OctetString(discover(target)), user);
		} else {
			usm.addUser(name, user);
		}
	}

	/** Finds the agent's authoritative engine ID and sets it on the target. */
	private static byte[] discover(UserTarget<UdpAddress> target) {
		byte[] engineId = SnmpAPI.snmp().discoverAuthoritativeEngineID(target.getAddress(),
				target.getTimeout() * (target.getRetries() + 1));
		if (engineId == null) {
			throw new IllegalStateException("No SNMPv3 engine ID discovered at " + target.getAddress());
		}
		target.setAuthoritativeEngineID(engineId);
		return engineId;
	}

	private static OID authOid(int authProtocol) {
		switch (authProtocol) {
		case 0:
			return null;
		case 1:
			return AuthMD5.ID;
		case 2:
			return AuthSHA.ID;
		default:
			throw new IllegalArgumentException("Unknown SNMPv3 authentication protocol: " + authProtocol);
		}
	}

	private static OID privOid(int privProtocol) {
		switch (privProtocol) {
		case 0:
			return null;
		case 1:
			return PrivDES.ID;
		default:
			throw new IllegalArgumentException("Unknown SNMPv3 privacy protocol: " + privProtocol);
		}
	}

	private static OctetString octets(com.tivoli.snmp.data.OctetString value) {
		return new OctetString(value.getValue());
	}

	/** A new, empty request PDU. */
	public SnmpPDU makePDU() {
		return new SnmpPDU();
	}

	/** Sends the request in this session's context and returns the agent's response. */
	public SnmpPDU send(SnmpPDU request) throws IOException {
		ScopedPDU pdu = new ScopedPDU();
		if (contextEngineId.length() > 0) {
			pdu.setContextEngineID(contextEngineId);
		}
		pdu.setContextName(contextName);
		return SnmpAPI.send(request.fill(pdu), target);
	}
}
