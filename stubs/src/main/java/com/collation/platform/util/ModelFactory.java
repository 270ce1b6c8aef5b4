// Stand-in replacement of the discovery server's client library class com.collation.platform.util.ModelFactory,
// written from its callers.
package com.collation.platform.util;

import com.collation.platform.model.Guid;
import com.collation.platform.model.GuidFormatException;
import com.collation.platform.model.ModelObject;

/** Creates model objects. */
public final class ModelFactory {

	private ModelFactory() {
	}

	/** A new object of the given model class with a new guid. */
	public static ModelObject newInstance(Class<?> modelClass) {
		return newInstance(modelClass, (String) null);
	}

	/** A new object of the given model class with the given guid (text form), or a new guid if null. */
	public static ModelObject newInstance(Class<?> modelClass, String guid) {
		if (!ModelObject.class.isAssignableFrom(modelClass)) {
			throw new IllegalArgumentException("Not a model class: " + modelClass.getName());
		}
		final ModelObject object;
		try {
			object = (ModelObject) modelClass.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot create " + modelClass.getName(), e);
		}
		try {
			object.setGuid(guid == null ? new Guid() : new Guid(guid));
		} catch (GuidFormatException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		return object;
	}
}
