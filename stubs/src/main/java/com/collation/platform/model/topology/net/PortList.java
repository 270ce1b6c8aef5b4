// Stand-in replacement of the discovery server's client library class com.collation.platform.model.topology.net.PortList,
// written from its callers.
package com.collation.platform.model.topology.net;

import java.util.ArrayList;

/** A list of TCP port numbers (e.g. the open ports of a host). */
public class PortList extends ArrayList<Integer> {

	private static final long serialVersionUID = 1L;
}
