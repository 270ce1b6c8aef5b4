// Stand-in replacement of the discovery server's client library class com.collation.proxy.api.client.CMDBApi,
// written from its callers. It works against the store of the discovery server stand-in (stubs.server) that
// its session logged in to, the same store the server's REST side serves; the members not written against it
// yet fail with an ApiException.
package com.collation.proxy.api.client;

import com.collation.discover.manager.DiscoveryAccessEntry;
import com.collation.platform.model.Guid;
import com.collation.platform.model.ModelObject;
import com.collation.platform.model.discovery.profile.RunDefinition;
import com.collation.platform.model.discovery.scope.Scope;
import com.collation.platform.model.topology.meta.ObjectClass;
import com.collation.platform.model.topology.meta.UserDataAttributeMeta;
import com.collation.platform.model.topology.meta.UserDataMeta;
import com.collation.proxy.api.common.AttrNameValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import stubs.server.DiscoveryServer;
import stubs.server.ModelClasses;
import stubs.server.ModelStore;
import stubs.server.ModelStore.Ref;
import stubs.server.ModelStore.StoredObject;
import stubs.server.MqlQuery;
import stubs.server.ResultsWriter;

/**
 * The model API of one session: queries and changes of the server's model objects, scope sets,
 * access entries, discovery runs and meta data.
 */
public class CMDBApi {

	/** The package of the meta data classes. */
	private static final String META = "com.collation.platform.model.topology.meta.";

	private final ApiSession session_;
	private boolean closed_;

	CMDBApi(ApiSession session) {
		session_ = session;
	}

	public synchronized void close() throws ApiException {
		closed_ = true;
	}

	/** Fails a call that the stand-in does not serve yet, or one on a closed API. */
	private synchronized ApiException unavailable() {
		if (closed_) {
			return new ApiException("API closed");
		}
		return new ApiException("not served by the discovery server stand-in yet");
	}

	/** The server of the session, while this API is open. */
	private DiscoveryServer server() throws ApiException {
		synchronized (this) {
			if (closed_) {
				throw new ApiException("API closed");
			}
		}
		return session_.getServer();
	}

	private static MqlQuery parse(String query) throws ApiException {
		try {
			return MqlQuery.parse(query);
		} catch (IllegalArgumentException e) {
			throw new ApiException("Bad query: " + e.getMessage(), e);
		}
	}

	/** The objects a query (MQL, or a class name for all its objects) selects, of a class the server knows or holds. */
	private static List<StoredObject> run(ModelStore store, String query, String orderBy) throws ApiException {
		String text = query == null ? null : query.trim();
		if (text != null && !text.regionMatches(true, 0, "select", 0, 6)) {
			text = "select * from " + text;
		}
		if (text != null && orderBy != null) {
			text += " order by " + orderBy;
		}
		MqlQuery q = parse(text);
		if (!ModelClasses.isKnown(q.getClassName()) && store.all(q.getClassName()).isEmpty()) {
			throw new ApiException("Unknown class: " + q.getClassName());
		}
		return q.run(store);
	}

	private static List<String> select(String[] attributes) {
		return attributes == null ? null : Arrays.asList(attributes);
	}

	// ---- queries ----------------------------------------------------------------------------

	/**
	 * The objects a query (MQL) selects.
	 *
	 * @param fill whether the objects are filled with their related objects
	 * @param attributes attributes to fetch; null for all
	 * @param options further query options; null for none
	 */
	public ModelObject[] find(String query, boolean fill, String[] attributes, Map<String, Object> options)
			throws ApiException {
		throw unavailable();
	}

	/** The object with the given guid, filled to the given depth; null if there is none. */
	public ModelObject find(Guid guid, int depth, String[] attributes) throws ApiException {
		ModelStore store = server().getStore();
		synchronized (store) {
			StoredObject o = store.get(guid.toString());
			return o == null ? null : StoredObjects.toModelObject(store, o, select(attributes), depth);
		}
	}

	/**
	 * The object with the given guid as an XML results document, its element named by its class (e.g.
	 * {@code <Scope guid=... xsi:type=...>}); a document with no object if there is none.
	 *
	 * @param version version of the results document format (the stand-in writes one format)
	 * @param depth depth to which related objects are written (the object itself is depth 1)
	 * @param attributes attributes to write; null for all
	 */
	public String findXML(Guid guid, int version, int depth, String[] attributes) throws ApiException {
		ModelStore store = server().getStore();
		synchronized (store) {
			StoredObject o = store.get(guid.toString());
			List<StoredObject> objects = o == null ? Collections.<StoredObject>emptyList() : List.of(o);
			return ResultsWriter.xml(store, objects, null, select(attributes), depth);
		}
	}

	/**
	 * Writes the objects a query (MQL, or a class name for all its objects) selects as an XML
	 * results document to the stream, which is left open.
	 *
	 * @param depth depth to which related objects are written
	 * @param version version of the results document format
	 * @param attributes attributes to write; null for all
	 * @param position first object to write (1 based); null for the first
	 * @param fetchSize most objects to write; null for all
	 * @param orderBy attribute to order by; null for the query's order
	 * @param options further query options; null for none
	 */
	public void findXML(String query, int depth, int version, String[] attributes, Integer position,
			Integer fetchSize, String orderBy, Map<String, Object> options, OutputStream out) throws ApiException {
		ModelStore store = server().getStore();
		String xml;
		synchronized (store) {
			List<StoredObject> all = run(store, query, orderBy);
			int from = (int) Math.min(all.size(), position == null ? 0 : Math.max(0, position - 1L));
			int to = (int) Math.min(all.size(), fetchSize == null ? all.size() : from + Math.max(0L, fetchSize));
			xml = ResultsWriter.xml(store, all.subList(from, to), null, select(attributes), depth);
		}
		try {
			out.write(xml.getBytes(StandardCharsets.UTF_8));
			out.flush();
		} catch (IOException e) {
			throw new ApiException("Cannot write the results: " + e.getMessage(), e);
		}
	}

	/** How many objects a query (MQL) selects. */
	public long findCount(String query, Map<String, Object> options) throws ApiException {
		DiscoveryServer server = server();
		return parse(query).run(server.getStore()).size();
	}

	/** Runs a query (MQL); each row holds one object filled to the given depth. */
	public DataResultSet executeQuery(String query, int depth, String[] attributes, Map<String, Object> options)
			throws ApiException {
		ModelStore store = server().getStore();
		List<ModelObject> rows = new ArrayList<ModelObject>();
		synchronized (store) {
			for (StoredObject o : run(store, query, null)) {
				rows.add(StoredObjects.toModelObject(store, o, select(attributes), depth));
			}
		}
		return new DataResultSet(rows);
	}

	/** Deletes the objects with the given guids (with the objects that belong to them); returns how many of them were deleted. */
	public int delete(Guid[] guids, Map<String, Object> options) throws ApiException {
		ModelStore store = server().getStore();
		int n = 0;
		synchronized (store) {
			for (Guid guid : guids) {
				n += store.delete(guid.toString()).isEmpty() ? 0 : 1;
			}
		}
		return n;
	}

	/**
	 * Exports the model into files in the directory.
	 *
	 * @param limit most objects to export
	 * @param classes classes to export; null for all
	 */
	public void exportData(File dir, long limit, String[] classes) throws ApiException {
		throw unavailable();
	}

	// ---- scope sets -------------------------------------------------------------------------

	/**
	 * Stores the scope set (with the elements it holds, as objects belonging to it). An existing one of
	 * the same name is replaced only when overwrite is set: it keeps its guid and takes the given
	 * attributes. A new one keeps the scope's guid.
	 */
	public void setScope(Scope scope, boolean overwrite) throws ApiException {
		ModelStore store = server().getStore();
		String name = scope.isSet("name") ? scope.getName() : null;
		if (name == null) {
			throw new ApiException("Scope set without a name");
		}
		synchronized (store) {
			List<StoredObject> named = scopes(store, name);
			if (!named.isEmpty() && !overwrite) {
				throw new ApiException("Scope set exists: " + name);
			}
			StoredObjects.store(store, scope, named.isEmpty() ? null : named.get(0).guid, null);
		}
	}

	/** The stored scope sets of the name. */
	private static List<StoredObject> scopes(ModelStore store, String name) {
		List<StoredObject> named = new ArrayList<StoredObject>();
		for (StoredObject o : store.all(ModelClasses.SCOPE)) {
			if (name.equals(o.get("name"))) {
				named.add(o);
			}
		}
		return named;
	}

	/**
	 * Deletes the named scope set with its elements.
	 *
	 * @param force delete it even when access entries are restricted to it
	 * @param synch synchronise the discovery engine's scopes afterwards
	 */
	public void deleteScope(String name, boolean force, boolean synch) throws ApiException {
		ModelStore store = server().getStore();
		synchronized (store) {
			List<StoredObject> named = scopes(store, name);
			if (named.isEmpty()) {
				throw new ApiException("Scope set not found: " + name);
			}
			if (!force) {
				for (StoredObject entry : store.all(ModelClasses.ACCESS_ENTRY)) {
					if (name.equals(properties(entry).get("scopename"))) {
						throw new ApiException("Scope set " + name + " is used by access entry " + entry.get("name"));
					}
				}
			}
			for (StoredObject o : named) {
				store.delete(o.guid);
			}
		}
		if (synch) {
			synchScopes();
		}
	}

	/**
	 * Makes the discovery engine take up the stored scope sets. The stand-in's discovery reads them from
	 * the store, so there is nothing more to take up.
	 */
	public void synchScopes() throws ApiException {
		server();
	}

	// ---- discovery --------------------------------------------------------------------------

	/**
	 * Starts a discovery run of the definition's profile over the scope elements of its scope (stored
	 * ones, named by their guids); returns its run id.
	 */
	public long startDiscoveryRetID(RunDefinition runDefinition, String runName) throws ApiException {
		DiscoveryServer server = server();
		if (!runDefinition.isSet("profile") || !runDefinition.isSet("scope")) {
			throw new ApiException("Run definition without profile or scope");
		}
		ModelObject profile = (ModelObject) runDefinition.getAttribute("profile");
		ModelObject scope = (ModelObject) runDefinition.getAttribute("scope");
		List<String> elements = new ArrayList<String>();
		Object value = scope.isSet("elements") ? scope.getAttribute("elements") : null;
		for (Object e : value instanceof Object[] ? (Object[]) value : value == null ? new Object[0] : new Object[] { value }) {
			elements.add(((ModelObject) e).getGuid().toString());
		}
		try {
			return server.getDiscovery().start(runName, profile.getGuid().toString(), elements, session_.getUser());
		} catch (IllegalArgumentException e) {
			throw new ApiException(e.getMessage(), e);
		}
	}

	/** Aborts the discovery runs that have not finished. */
	public void abortDiscovery() throws ApiException {
		server().getDiscovery().abortAll();
	}

	/** Aborts the discovery run with the given id. */
	public void abortDiscovery(long runId) throws ApiException {
		if (!server().getDiscovery().abort(runId)) {
			throw new ApiException("No discovery run " + runId + " that has not finished");
		}
	}

	/** The discovery engine's state: "Idle", "Running", "Waiting" or "Aborted". */
	public String getStatus() throws ApiException {
		return server().getDiscoveryStatus();
	}

	// ---- access entries ---------------------------------------------------------------------

	/** The stored access entry of the given class and name; null if there is none. */
	private static StoredObject accessEntry(ModelStore store, String authClassName, String name) {
		for (StoredObject o : store.all(ModelClasses.ACCESS_ENTRY)) {
			if (String.valueOf(authClassName).equals(o.get("authClassName")) && String.valueOf(name).equals(o.get("name"))) {
				return o;
			}
		}
		return null;
	}

	/** The properties of a stored access entry. */
	private static Map<?, ?> properties(StoredObject entry) {
		Object props = entry.get("properties");
		return props instanceof Map ? (Map<?, ?>) props : Collections.emptyMap();
	}

	private static DiscoveryAccessEntry toEntry(StoredObject o) {
		DiscoveryAccessEntry dae = new DiscoveryAccessEntry((String) o.get("authClassName"), (String) o.get("name"));
		for (Map.Entry<?, ?> p : properties(o).entrySet()) {
			dae.setProperty(p.getKey().toString(), p.getValue());
		}
		return dae;
	}

	/** The entry of the given class and name; null if there is none. */
	public DiscoveryAccessEntry getDiscoveryAccessEntry(String authClassName, String name) throws ApiException {
		ModelStore store = server().getStore();
		synchronized (store) {
			StoredObject o = accessEntry(store, authClassName, name);
			return o == null ? null : toEntry(o);
		}
	}

	/** All entries, in the order they were created. */
	public DiscoveryAccessEntry[] getAllDiscoveryAccessEntries() throws ApiException {
		ModelStore store = server().getStore();
		synchronized (store) {
			List<DiscoveryAccessEntry> list = new ArrayList<DiscoveryAccessEntry>();
			for (StoredObject o : store.all(ModelClasses.ACCESS_ENTRY)) {
				list.add(toEntry(o));
			}
			return list.toArray(new DiscoveryAccessEntry[list.size()]);
		}
	}

	/** Creates or replaces the entry (all its properties; those without a value are left out); returns the stored entry. */
	public DiscoveryAccessEntry updateDiscoveryAccessEntry(DiscoveryAccessEntry entry) throws ApiException {
		ModelStore store = server().getStore();
		if (entry.getAuthClassName() == null || entry.getName() == null) {
			throw new ApiException("Access entry without class or name: " + entry);
		}
		Map<String, Object> props = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> p : entry.getProperties().entrySet()) {
			if (p.getValue() != null) {
				props.put(p.getKey(), p.getValue());
			}
		}
		Map<String, Object> attrs = new LinkedHashMap<String, Object>();
		attrs.put("authClassName", entry.getAuthClassName());
		attrs.put("name", entry.getName());
		attrs.put("properties", props);
		synchronized (store) {
			StoredObject o = accessEntry(store, entry.getAuthClassName(), entry.getName());
			o = o == null ? store.create(null, ModelClasses.ACCESS_ENTRY, attrs, null) : store.update(o.guid, attrs);
			return toEntry(o);
		}
	}

	public void deleteDiscoveryAccessEntry(String authClassName, String name) throws ApiException {
		ModelStore store = server().getStore();
		synchronized (store) {
			StoredObject o = accessEntry(store, authClassName, name);
			if (o == null) {
				throw new ApiException("Access entry not found: " + authClassName + "-" + name);
			}
			store.delete(o.guid);
		}
	}

	// ---- meta data and extended attributes --------------------------------------------------

	/** The settings of the server's tools, where the db2 stand-in also reads the database's name (db.name). */
	private static final File TOOLS_SETTINGS = new File("/opt/ibm/taddm/dist/etc/standin-tools.properties");

	/** The name of the server's database (db.name of {@link #TOOLS_SETTINGS}); null if it is not set. */
	public String getDbName() throws ApiException {
		server();
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(TOOLS_SETTINGS)) {
			p.load(in);
		} catch (IOException e) {
			throw new ApiException("The database settings cannot be read: " + e.getMessage(), e);
		}
		String name = p.getProperty("db.name");
		return name == null ? null : name.trim();
	}

	/** The names of all model classes. */
	public String[] getClassNames() throws ApiException {
		server();
		return ModelClasses.names();
	}

	/**
	 * The meta data of all model classes (those the server knows and those of its stored objects, less
	 * the root class and the meta data classes): name, persistable and, for a class below a top-level
	 * class, that top-level class as its base class.
	 */
	public ObjectClass[] getAllMetaData() throws ApiException {
		ModelStore store = server().getStore();
		Set<String> names = new LinkedHashSet<String>(Arrays.asList(ModelClasses.names()));
		for (StoredObject o : store.all()) {
			names.add(o.className);
		}
		List<ObjectClass> list = new ArrayList<ObjectClass>();
		for (String name : names) {
			if (ModelClasses.ROOT.equals(name) || name.startsWith(META)) {
				continue;
			}
			ObjectClass c = new ObjectClass();
			c.setAttribute("name", name);
			String top = name;
			while (ModelClasses.base(top) != null && !ModelClasses.ROOT.equals(ModelClasses.base(top))) {
				top = ModelClasses.base(top);
			}
			if (!top.equals(name)) {
				c.setAttribute("baseClass", top);
			}
			c.setAttribute("persistable", Boolean.TRUE);
			list.add(c);
		}
		return list.toArray(new ObjectClass[list.size()]);
	}

	/** The names of the classes with objects changed between the two times (ms since 1970). */
	public String[] getChangedClasses(long from, long to, int version) throws ApiException {
		Set<String> names = new LinkedHashSet<String>();
		for (StoredObject o : server().getStore().all()) {
			if (o.lastModified >= from && o.lastModified <= to) {
				names.add(o.className);
			}
		}
		return names.toArray(new String[names.size()]);
	}

	/** The extended attribute meta data defined for the class (as stored by defineExtendedAttributeMeta). */
	public UserDataMeta[] getExtendedAttributeMeta(String className) throws ApiException {
		ModelStore store = server().getStore();
		List<UserDataMeta> metas = new ArrayList<UserDataMeta>();
		synchronized (store) {
			for (StoredObject o : store.all(UserDataMeta.class.getName())) {
				if (!String.valueOf(className).equals(o.get("name"))) {
					continue;
				}
				UserDataMeta meta = new UserDataMeta();
				meta.setName(className);
				meta.setAttribute("displayName", className);
				meta.setCategory((String) o.get("category"));
				if (o.get("globalName") != null) {
					meta.setGlobalName((String) o.get("globalName"));
				}
				List<UserDataAttributeMeta> attrs = new ArrayList<UserDataAttributeMeta>();
				for (Object ref : (List<?>) o.attributes.getOrDefault("attrMeta", Collections.emptyList())) {
					StoredObject a = store.get(((Ref) ref).guid);
					if (a != null) {
						UserDataAttributeMeta attr = new UserDataAttributeMeta();
						attr.setAttrName((String) a.get("attrName"));
						attr.setAttrType((String) a.get("attrType"));
						attrs.add(attr);
					}
				}
				meta.setAttrMeta(attrs.toArray(new UserDataAttributeMeta[attrs.size()]));
				metas.add(meta);
			}
		}
		return metas.toArray(new UserDataMeta[metas.size()]);
	}

	/**
	 * Defines the extended attributes of a category for a model class (the meta's name, or else its global
	 * name): stored as a
	 * UserDataMeta object holding one UserDataAttributeMeta per attribute; a definition of the same class
	 * and category is replaced.
	 */
	public void defineExtendedAttributeMeta(UserDataMeta meta) throws ApiException {
		ModelStore store = server().getStore();
		String className = meta.isSet("name") ? (String) meta.getAttribute("name")
				: meta.isSet("globalName") ? meta.getGlobalName() : null;
		String category = meta.isSet("category") ? meta.getCategory() : null;
		if (className == null) {
			throw new ApiException("Extended attribute meta data without a class name");
		}
		UserDataAttributeMeta[] attrs = meta.isSet("attrMeta") ? meta.getAttrMeta() : new UserDataAttributeMeta[0];
		synchronized (store) {
			StoredObject stored = null;
			for (StoredObject o : store.all(UserDataMeta.class.getName())) {
				if (className.equals(o.get("name")) && String.valueOf(category).equals(String.valueOf(o.get("category")))) {
					stored = o;
				}
			}
			Map<String, Object> values = new LinkedHashMap<String, Object>();
			values.put("name", className);
			values.put("category", category);
			if (meta.isSet("globalName")) {
				values.put("globalName", meta.getGlobalName());
			}
			if (stored == null) {
				stored = store.create(null, UserDataMeta.class.getName(), values, null);
			}
			List<Object> refs = new ArrayList<Object>();
			for (UserDataAttributeMeta a : attrs) {
				Map<String, Object> av = new LinkedHashMap<String, Object>();
				av.put("attrName", a.getAttrName());
				av.put("attrType", a.isSet("attrType") ? a.getAttrType() : "String");
				av.put("parent", new Ref(stored.guid));
				refs.add(new Ref(store.create(null, UserDataAttributeMeta.class.getName(), av, stored.guid).guid));
			}
			values.put("attrMeta", refs);
			store.update(stored.guid, values);
		}
	}

	/**
	 * The extended attributes of the object (its extendedAttributes, by name), each with the category of
	 * the meta data that defines it for the object's class, or null where none does.
	 */
	public AttrNameValue[] getExtendedAttributes(Guid guid) throws ApiException {
		ModelStore store = server().getStore();
		synchronized (store) {
			StoredObject o = store.get(guid.toString());
			if (o == null) {
				throw new ApiException("No object with guid " + guid);
			}
			List<AttrNameValue> list = new ArrayList<AttrNameValue>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o.attributes.getOrDefault("extendedAttributes", Collections.emptyMap())).entrySet()) {
				String name = e.getKey().toString();
				String category = null;
				for (StoredObject meta : store.all(UserDataMeta.class.getName())) {
					if (o.isA((String) meta.get("name"))) {
						for (Object ref : (List<?>) meta.attributes.getOrDefault("attrMeta", Collections.emptyList())) {
							StoredObject a = store.get(((Ref) ref).guid);
							if (a != null && name.equals(a.get("attrName"))) {
								category = (String) meta.get("category");
							}
						}
					}
				}
				list.add(new AttrNameValue(name, e.getValue(), category));
			}
			return list.toArray(new AttrNameValue[list.size()]);
		}
	}

	/** Sets the named extended attributes of the object (kept in its extendedAttributes); the others stay. */
	public void setExtendedAttributes(Guid guid, AttrNameValue[] attributes) throws ApiException {
		ModelStore store = server().getStore();
		synchronized (store) {
			StoredObject o = store.get(guid.toString());
			if (o == null) {
				throw new ApiException("No object with guid " + guid);
			}
			Map<String, Object> values = new LinkedHashMap<String, Object>();
			values.putAll((Map<String, ?>) o.attributes.getOrDefault("extendedAttributes", Collections.emptyMap()));
			for (AttrNameValue a : attributes) {
				values.put(a.name, a.value);
			}
			store.update(o.guid, Collections.singletonMap("extendedAttributes", values));
		}
	}
}
