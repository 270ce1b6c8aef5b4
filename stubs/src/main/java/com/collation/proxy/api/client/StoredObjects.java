// Part of the stand-in replacement of the discovery server's client library (see CMDBApi): turns the objects of
// the discovery server stand-in's store into the client's model objects and back.
package com.collation.proxy.api.client;

import com.collation.platform.model.Guid;
import com.collation.platform.model.GuidFormatException;
import com.collation.platform.model.ModelObject;

import java.lang.reflect.Array;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.server.ModelClasses;
import stubs.server.ModelStore;
import stubs.server.ModelStore.Ref;
import stubs.server.ModelStore.StoredObject;

/**
 * Conversions between stored objects and model objects. A stored object becomes an object of its model
 * class, or of the nearest base class the client has; referenced objects are filled in while within the
 * depth (the object itself is depth 1), else hold only their guid; lists become arrays.
 */
final class StoredObjects {

	private StoredObjects() {
	}

	/**
	 * The model object of a stored object.
	 *
	 * @param select attributes to take of the object itself; null for all
	 */
	static ModelObject toModelObject(ModelStore store, StoredObject o, List<String> select, int depth) throws ApiException {
		return toModelObject(store, o, select, 1, depth, new HashSet<String>());
	}

	private static ModelObject toModelObject(ModelStore store, StoredObject o, List<String> select, int level, int depth,
			Set<String> path) throws ApiException {
		ModelObject mo = newModelObject(o.className);
		try {
			mo.setGuid(new Guid(o.guid));
		} catch (GuidFormatException e) {
			throw new ApiException(e.getMessage(), e);
		}
		if (level > depth || path.contains(o.guid)) {
			return mo;
		}
		path.add(o.guid);
		for (Map.Entry<String, Object> e : o.attributes.entrySet()) {
			if (select == null || select.contains(e.getKey())) {
				Object v = toValue(store, e.getValue(), level, depth, path);
				if (v != null) {
					mo.setAttribute(e.getKey(), v);
				}
			}
		}
		path.remove(o.guid);
		return mo;
	}

	private static Object toValue(ModelStore store, Object v, int level, int depth, Set<String> path) throws ApiException {
		if (v instanceof Ref) {
			StoredObject target = store.get(((Ref) v).guid);
			return target == null ? null : toModelObject(store, target, null, level + 1, depth, path);
		}
		if (v instanceof List) {
			List<Object> items = new ArrayList<Object>();
			for (Object item : (List<?>) v) {
				Object value = toValue(store, item, level, depth, path);
				if (value != null) {
					items.add(value);
				}
			}
			Object array = Array.newInstance(commonClass(items), items.size());
			for (int i = 0; i < items.size(); i++) {
				Array.set(array, i, items.get(i));
			}
			return array;
		}
		if (v instanceof Map) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				map.put(e.getKey().toString(), toValue(store, e.getValue(), level, depth, path));
			}
			return map;
		}
		return v;
	}

	/** The most special class that all the items are of (Object for none). */
	private static Class<?> commonClass(List<Object> items) {
		Class<?> c = items.isEmpty() ? Object.class : items.get(0).getClass();
		for (Object item : items) {
			while (!c.isInstance(item)) {
				c = c.getSuperclass();
			}
		}
		return c;
	}

	/** A new object of the model class, or of its nearest base class that the client has. */
	private static ModelObject newModelObject(String className) throws ApiException {
		for (String c = className; c != null; c = ModelClasses.base(c)) {
			try {
				Class<?> type = Class.forName(c, true, ModelObject.class.getClassLoader());
				if (ModelObject.class.isAssignableFrom(type) && !Modifier.isAbstract(type.getModifiers())) {
					return (ModelObject) type.getDeclaredConstructor().newInstance();
				}
			} catch (ClassNotFoundException e) {
				// try its base class
			} catch (ReflectiveOperationException e) {
				throw new ApiException("Cannot make a " + c, e);
			}
		}
		throw new ApiException("No model class for " + className);
	}

	/**
	 * Stores a model object: the stored object of its guid gets its attributes (given ones replace
	 * stored ones), else a new one is made with its guid (a new guid when it has none or that guid is
	 * taken). Model objects it holds are stored as objects belonging to it, or as references to the stored
	 * objects of their guids. Returns the guid of the stored object.
	 *
	 * @param guid guid of the stored object to update; null for the object's own
	 * @param owner guid of the object it belongs to; null for none
	 */
	static String store(ModelStore store, ModelObject mo, String guid, String owner) {
		synchronized (store) {
			if (guid == null && mo.isSet("guid") && mo.getAttribute("guid") != null) {
				guid = mo.getGuid().toString();
			}
			StoredObject o = store.get(guid);
			if (o == null) {
				o = store.create(ModelStore.isGuid(guid) ? guid : null, mo.getClass().getName(), new LinkedHashMap<String, Object>(),
						owner);
			}
			Map<String, Object> attrs = new LinkedHashMap<String, Object>();
			for (String name : mo.getAttributeNames()) {
				if (!"guid".equals(name)) {
					attrs.put(name, toStoredValue(store, mo.getAttribute(name), o.guid));
				}
			}
			store.update(o.guid, attrs);
			return o.guid;
		}
	}

	private static Object toStoredValue(ModelStore store, Object v, String owner) {
		if (v instanceof ModelObject) {
			return new Ref(store(store, (ModelObject) v, null, owner));
		}
		if (v instanceof Object[] || v instanceof Collection) {
			List<Object> list = new ArrayList<Object>();
			for (Object item : v instanceof Object[] ? Arrays.asList((Object[]) v) : (Collection<?>) v) {
				list.add(toStoredValue(store, item, owner));
			}
			return list;
		}
		if (v instanceof Map) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				map.put(e.getKey().toString(), toStoredValue(store, e.getValue(), owner));
			}
			return map;
		}
		if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean) {
			return v;
		}
		return String.valueOf(v);
	}
}
