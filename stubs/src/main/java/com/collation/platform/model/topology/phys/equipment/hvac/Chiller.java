// Stand-in replacement of the discovery server's client library class com.collation.platform.model.topology.phys.equipment.hvac.Chiller,
// written from its callers.
package com.collation.platform.model.topology.phys.equipment.hvac;

import com.collation.platform.model.ModelObject;

/** A chiller (cooling equipment) of the model. */
public class Chiller extends ModelObject {

	private static final long serialVersionUID = 1L;
}
