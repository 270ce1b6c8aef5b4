/*
 * Checks that SystemSignature.getSignature builds its text only from IP interfaces that carry a
 * hardware address. The helper links an IpAddress and an L2Interface into an IpInterface by
 * setting model attributes by name.
 */
package com.ibm.servicestation.taddm.sensors.common.utils;

import static org.junit.Assert.assertEquals;

import com.collation.platform.model.topology.net.IpAddress;
import com.collation.platform.model.topology.net.IpInterface;
import com.collation.platform.model.topology.net.L2Interface;
import com.collation.platform.model.topology.sys.ComputerSystem;

import org.junit.Test;

public class SystemSignatureTest {

	private static IpInterface ipInterface(String ip, String hwAddress) {
		IpAddress address = new IpAddress();
		address.setAttribute("stringNotation", ip);
		L2Interface l2 = new L2Interface();
		l2.setAttribute("hwAddress", hwAddress);
		IpInterface ipInterface = new IpInterface();
		ipInterface.setAttribute("ipAddress", address);
		ipInterface.setAttribute("l2Interface", l2);
		return ipInterface;
	}

	@Test
	public void interfaceWithoutHardwareAddressIsSkipped() {
		ComputerSystem cs = new ComputerSystem();
		cs.setAttribute("ipInterfaces", new IpInterface[] { ipInterface("10.0.0.1", null),
				ipInterface("10.0.0.2", "00:11:22:33:44:55") });
		// Only the second interface counts, giving its address followed by its hardware address in
		// parentheses.
		assertEquals("10.0.0.2(00:11:22:33:44:55)", SystemSignature.getSignature(cs));
	}
}
