// Stand-in replacement of the discovery server's client library class com.collation.platform.model.topology.sys.aix.AixUnitaryComputerSystem,
// written from its callers.
package com.collation.platform.model.topology.sys.aix;

import com.collation.platform.model.topology.sys.UnitaryComputerSystem;

/** A unitary computer system running AIX. */
public class AixUnitaryComputerSystem extends UnitaryComputerSystem {

	private static final long serialVersionUID = 1L;
}
