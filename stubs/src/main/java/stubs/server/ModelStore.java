// Part of the plain stand-in for the discovery server (see DiscoveryServer): its one store of model objects.
package stubs.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The server stand-in's in-memory store of model objects, by guid, in the order they were created.
 * Thread-safe: every method holds the store's lock, and a caller that needs several steps to be atomic
 * synchronizes on the store. Stored objects are immutable; a change replaces the object.
 * <p>
 * Attribute values are strings, numbers, booleans, {@link Ref}s to other stored objects, lists and maps
 * of these. An object created inside another one (a nested element of a results document) belongs to it
 * and is deleted with it, or when that one no longer refers to it.
 */
public final class ModelStore {

	/** A reference to a stored model object. */
	public static final class Ref {
		public final String guid;

		public Ref(String guid) {
			this.guid = guid;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Ref && ((Ref) o).guid.equals(guid);
		}

		@Override
		public int hashCode() {
			return guid.hashCode();
		}

		@Override
		public String toString() {
			return guid;
		}
	}

	/** One stored model object: guid, full class name, attribute values, time of its last change and owner. */
	public static final class StoredObject {
		public final String guid;
		public final String className;
		public final Map<String, Object> attributes;
		public final long lastModified;
		/** The guid of the object it belongs to; null for none. */
		public final String owner;

		StoredObject(String guid, String className, Map<String, Object> attributes, long lastModified, String owner) {
			this.guid = guid;
			this.className = className;
			this.attributes = Collections.unmodifiableMap(new LinkedHashMap<String, Object>(attributes));
			this.lastModified = lastModified;
			this.owner = owner;
		}

		/** The value of an attribute; "guid" and "lastModified" give the object's own; a Ref gives its guid. */
		public Object get(String name) {
			if ("guid".equals(name)) {
				return guid;
			}
			if ("lastModified".equals(name)) {
				return lastModified;
			}
			Object v = attributes.get(name);
			return v instanceof Ref ? ((Ref) v).guid : v;
		}

		public boolean isA(String className) {
			return ModelClasses.isA(this.className, className);
		}

		@Override
		public String toString() {
			return ModelClasses.shortName(className) + "[" + guid + "]" + attributes;
		}
	}

	private final Map<String, StoredObject> objects_ = new LinkedHashMap<String, StoredObject>();

	/** Whether the text is a guid: 32 hexadecimal digits. */
	public static boolean isGuid(String s) {
		return s != null && s.matches("[0-9A-Fa-f]{32}");
	}

	/** A new guid: 32 upper case hexadecimal digits. */
	public static String newGuid() {
		UUID u = UUID.randomUUID();
		return String.format("%016X%016X", u.getMostSignificantBits(), u.getLeastSignificantBits());
	}

	/** The object with the guid (either case); null if there is none. */
	public synchronized StoredObject get(String guid) {
		return guid == null ? null : objects_.get(guid.toUpperCase());
	}

	/** All objects, in the order they were created. */
	public synchronized List<StoredObject> all() {
		return new ArrayList<StoredObject>(objects_.values());
	}

	/** All objects of the class (short or full name) and its subclasses. */
	public synchronized List<StoredObject> all(String className) {
		List<StoredObject> list = new ArrayList<StoredObject>();
		for (StoredObject o : objects_.values()) {
			if (o.isA(className)) {
				list.add(o);
			}
		}
		return list;
	}

	/**
	 * Creates an object.
	 *
	 * @param guid its guid; null for a new one
	 * @param className full class name
	 * @param owner guid of the object it belongs to; null for none
	 */
	public synchronized StoredObject create(String guid, String className, Map<String, Object> attributes, String owner) {
		String g = guid == null ? newGuid() : guid.toUpperCase();
		if (objects_.containsKey(g)) {
			throw new IllegalArgumentException("Object exists: " + g);
		}
		StoredObject o = new StoredObject(g, className, clean(attributes), System.currentTimeMillis(), owner);
		objects_.put(g, o);
		return o;
	}

	/**
	 * Sets the given attributes of an object (a null value removes the attribute); the objects that
	 * belong to it and that it no longer refers to are deleted. Returns the changed object.
	 */
	public synchronized StoredObject update(String guid, Map<String, Object> changes) {
		StoredObject old = get(guid);
		if (old == null) {
			throw new IllegalArgumentException("No such object: " + guid);
		}
		Map<String, Object> attrs = new LinkedHashMap<String, Object>(old.attributes);
		for (Map.Entry<String, Object> e : changes.entrySet()) {
			if (e.getValue() == null) {
				attrs.remove(e.getKey());
			} else {
				attrs.put(e.getKey(), e.getValue());
			}
		}
		StoredObject o = new StoredObject(old.guid, old.className, clean(attrs), System.currentTimeMillis(), old.owner);
		objects_.put(o.guid, o);
		List<Ref> kept = new ArrayList<Ref>();
		refs(o.attributes.values(), kept);
		for (StoredObject c : new ArrayList<StoredObject>(objects_.values())) {
			if (o.guid.equals(c.owner) && !kept.contains(new Ref(c.guid))) {
				delete(c.guid);
			}
		}
		return objects_.get(o.guid);
	}

	/** Adds the references in the values (and in their lists and maps) to the list. */
	private static void refs(Iterable<?> values, List<Ref> list) {
		for (Object v : values) {
			if (v instanceof Ref) {
				list.add((Ref) v);
			} else if (v instanceof List) {
				refs((List<?>) v, list);
			} else if (v instanceof Map) {
				refs(((Map<?, ?>) v).values(), list);
			}
		}
	}

	/**
	 * Deletes an object, the objects that belong to it, and every reference to them.
	 *
	 * @return the deleted objects, the given one first; empty if there is none
	 */
	public synchronized List<StoredObject> delete(String guid) {
		List<StoredObject> deleted = new ArrayList<StoredObject>();
		StoredObject o = get(guid);
		if (o == null) {
			return deleted;
		}
		deleted.add(o);
		for (int i = 0; i < deleted.size(); i++) {
			String g = deleted.get(i).guid;
			objects_.remove(g);
			for (StoredObject c : new ArrayList<StoredObject>(objects_.values())) {
				if (g.equals(c.owner) && !deleted.contains(c)) {
					deleted.add(c);
				}
			}
		}
		List<Ref> gone = new ArrayList<Ref>();
		for (StoredObject d : deleted) {
			gone.add(new Ref(d.guid));
		}
		for (StoredObject c : new ArrayList<StoredObject>(objects_.values())) {
			Map<String, Object> attrs = new LinkedHashMap<String, Object>();
			boolean changed = false;
			for (Map.Entry<String, Object> e : c.attributes.entrySet()) {
				Object v = without(e.getValue(), gone);
				changed |= v != e.getValue();
				if (v != null) {
					attrs.put(e.getKey(), v);
				}
			}
			if (changed) {
				objects_.put(c.guid, new StoredObject(c.guid, c.className, clean(attrs), System.currentTimeMillis(), c.owner));
			}
		}
		return deleted;
	}

	/** The value without references to the given objects: the same value if it has none, null if it is one. */
	private static Object without(Object v, List<Ref> gone) {
		if (v instanceof Ref) {
			return gone.contains(v) ? null : v;
		}
		if (v instanceof List) {
			List<Object> list = new ArrayList<Object>();
			boolean changed = false;
			for (Object item : (List<?>) v) {
				Object w = without(item, gone);
				changed |= w != item;
				if (w != null) {
					list.add(w);
				}
			}
			return changed ? Collections.unmodifiableList(list) : v;
		}
		if (v instanceof Map) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			boolean changed = false;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				Object w = without(e.getValue(), gone);
				changed |= w != e.getValue();
				if (w != null) {
					map.put(e.getKey().toString(), w);
				}
			}
			return changed ? Collections.unmodifiableMap(map) : v;
		}
		return v;
	}

	/** An unmodifiable copy of the attributes, with lists and maps copied too and null values left out. */
	private static Map<String, Object> clean(Map<String, Object> attributes) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> e : attributes.entrySet()) {
			if (e.getValue() != null) {
				map.put(e.getKey(), freeze(e.getValue()));
			}
		}
		return map;
	}

	private static Object freeze(Object v) {
		if (v instanceof List) {
			List<Object> list = new ArrayList<Object>();
			for (Object item : (List<?>) v) {
				list.add(freeze(item));
			}
			return Collections.unmodifiableList(list);
		}
		if (v instanceof Map) {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				map.put(e.getKey().toString(), freeze(e.getValue()));
			}
			return Collections.unmodifiableMap(map);
		}
		return v;
	}
}
