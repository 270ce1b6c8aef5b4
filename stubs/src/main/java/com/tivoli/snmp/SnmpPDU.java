// Stand-in replacement of the outside library class com.tivoli.snmp.SnmpPDU, written from its
// callers; it hands on to SNMP4J (org.snmp4j.PDU and its variable bindings).
package com.tivoli.snmp;

import java.util.ArrayList;
import java.util.List;

import org.snmp4j.PDU;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

/** An SNMP request or response. */
public class SnmpPDU {

	/** The PDU type as its tag number: 0 get, 1 get-next, 2 response, 3 set, 5 get-bulk. */
	public int operation;

	/** The error status of a response; 0 is noError. */
	public int errorStatus;

	private final List<VariableBinding> varBinds = new ArrayList<>();

	/** Adds a variable binding (with a null value) for the given dotted OID. */
	public void addVarBind(String oid) {
		varBinds.add(new VariableBinding(new OID(oid)));
	}

	/** Fills the given SNMP4J PDU with this request's type and bindings. */
	PDU fill(PDU pdu) {
		pdu.setType(PDU.GET + operation);
		for (VariableBinding vb : varBinds) {
			pdu.add(new VariableBinding(vb.getOid(), vb.getVariable()));
		}
		return pdu;
	}

	/** This PDU made from an SNMP4J response. */
	static SnmpPDU from(PDU response) {
		SnmpPDU pdu = new SnmpPDU();
		pdu.operation = response.getType() - PDU.GET;
		pdu.errorStatus = response.getErrorStatus();
		pdu.varBinds.addAll(response.getVariableBindings());
		return pdu;
	}
}
