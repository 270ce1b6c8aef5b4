// Stand-in replacement of the outside library class com.tivoli.snmp.SnmpAPI, written from its
// callers; it hands on to SNMP4J (org.snmp4j): one shared Snmp over a UDP transport with SNMPv1,
// v2c and v3 (USM) message processing.
package com.tivoli.snmp;

import java.io.IOException;

import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/** Start-up of the SNMP engine that all sessions share. */
public final class SnmpAPI {

	private static Snmp snmp;

	private SnmpAPI() {
	}

	/**
	 * Starts the shared SNMP engine (once; later calls keep it) listening on the given local UDP
	 * port, or on any free port when the port is negative.
	 */
	public static synchronized void initialize(int localPort) throws IOException {
		if (snmp != null) {
			return;
		}
		USM usm = new USM(new SecurityProtocols(SecurityProtocols.SecurityProtocolSet.maxCompatibility),
				new OctetString(MPv3.createLocalEngineID()), 0);
		MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
		dispatcher.addMessageProcessingModel(new MPv1());
		dispatcher.addMessageProcessingModel(new MPv2c());
		dispatcher.addMessageProcessingModel(new MPv3(usm));
		Snmp started = new Snmp(dispatcher, new DefaultUdpTransportMapping(new UdpAddress(Math.max(localPort, 0))));
		started.listen();
		snmp = started;
	}

	/** The shared engine; initialize must have been called. */
	static synchronized Snmp snmp() {
		if (snmp == null) {
			throw new IllegalStateException("SnmpAPI.initialize has not been called");
		}
		return snmp;
	}

	/** Sends a request and waits for its response; no response, an error or a report throws. */
	static SnmpPDU send(PDU request, Target<?> target) throws IOException {
		ResponseEvent<?> event = snmp().send(request, target);
		if (event.getError() != null) {
			throw new IOException("SNMP request to " + target.getAddress() + " failed", event.getError());
		}
		PDU response = event.getResponse();
		if (response == null) {
			throw new IOException("No SNMP response from " + target.getAddress());
		}
		if (response.getType() == PDU.REPORT) {
			throw new IOException("SNMP report from " + target.getAddress() + ": " + response.getVariableBindings());
		}
		return SnmpPDU.from(response);
	}
}
