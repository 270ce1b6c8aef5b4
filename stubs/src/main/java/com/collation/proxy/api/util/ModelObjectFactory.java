// Stand-in replacement of the discovery server's client library class com.collation.proxy.api.util.ModelObjectFactory,
// written from its callers.
package com.collation.proxy.api.util;

import com.collation.platform.model.ModelObject;
import com.collation.platform.util.ModelFactory;

/** Creates model objects for use with the API. */
public final class ModelObjectFactory {

	private ModelObjectFactory() {
	}

	/** A new object of the given model class with a new guid. */
	public static ModelObject newInstance(Class<?> modelClass) {
		return ModelFactory.newInstance(modelClass);
	}
}
