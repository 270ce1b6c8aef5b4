// Stand-in replacement of the discovery server's client library class com.collation.platform.model.topology.sys.UnitaryComputerSystem,
// written from its callers.
package com.collation.platform.model.topology.sys;

/** A computer system that is one unit (not a cluster or partitioned frame). */
public class UnitaryComputerSystem extends ComputerSystem {

	private static final long serialVersionUID = 1L;
}
