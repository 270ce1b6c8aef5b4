// Stand-in replacement of the discovery server's client library class com.collation.platform.model.discovery.Configuration,
// the model type of the server's sensor configurations (which the discovery profiles the client reads refer to).
package com.collation.platform.model.discovery;

import com.collation.platform.model.ModelObject;

/** The configuration of one sensor of the discovery server. */
public class Configuration extends ModelObject {

	private static final long serialVersionUID = 1L;
}
