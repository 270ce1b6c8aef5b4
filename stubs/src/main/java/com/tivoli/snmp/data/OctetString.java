// Stand-in replacement of the outside library class com.tivoli.snmp.data.OctetString, written from
// its callers; it holds the bytes that the SNMP session classes hand on to SNMP4J (org.snmp4j).
package com.tivoli.snmp.data;

import java.nio.charset.StandardCharsets;

/** An SNMP OCTET STRING value. */
public class OctetString {

	private final byte[] value;

	/** An octet string holding the UTF-8 bytes of the given text. */
	public OctetString(String value) {
		this.value = value.getBytes(StandardCharsets.UTF_8);
	}

	/** The octets (a copy). */
	public byte[] getValue() {
		return value.clone();
	}
}
