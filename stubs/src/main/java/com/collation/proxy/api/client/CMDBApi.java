// Stand-in replacement of the discovery server's client library class com.collation.proxy.api.client.CMDBApi,
// written from its callers. It works against the store of the discovery server stand-in (stubs.server) that
// its session logged in to; the members not written against it yet fail with an ApiException.
package com.collation.proxy.api.client;

import com.collation.discover.manager.DiscoveryAccessEntry;
import com.collation.platform.model.Guid;
import com.collation.platform.model.ModelObject;
import com.collation.platform.model.discovery.profile.RunDefinition;
import com.collation.platform.model.discovery.scope.Scope;
import com.collation.platform.model.topology.meta.ObjectClass;
import com.collation.platform.model.topology.meta.UserDataMeta;
import com.collation.proxy.api.common.AttrNameValue;

import java.io.File;
import java.io.OutputStream;
import java.util.Map;

import stubs.server.DiscoveryServer;
import stubs.server.ModelClasses;
import stubs.server.MqlQuery;

/**
 * The model API of one session: queries and changes of the server's model objects, scope sets,
 * access entries, discovery runs and meta data.
 */
public class CMDBApi {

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
		throw unavailable();
	}

	/**
	 * The object with the given guid as an XML results document.
	 *
	 * @param version version of the results document format
	 * @param depth depth to which related objects are written
	 * @param attributes attributes to write; null for all
	 */
	public String findXML(Guid guid, int version, int depth, String[] attributes) throws ApiException {
		throw unavailable();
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
		throw unavailable();
	}

	/** How many objects a query (MQL) selects. */
	public long findCount(String query, Map<String, Object> options) throws ApiException {
		DiscoveryServer server = server();
		return parse(query).run(server.getStore()).size();
	}

	/** Runs a query (MQL); each row holds one object filled to the given depth. */
	public DataResultSet executeQuery(String query, int depth, String[] attributes, Map<String, Object> options)
			throws ApiException {
		throw unavailable();
	}

	/** Deletes the objects with the given guids; returns how many were deleted. */
	public int delete(Guid[] guids, Map<String, Object> options) throws ApiException {
		throw unavailable();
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

	/** Stores the scope set; an existing one of the same name is replaced only when overwrite is set. */
	public void setScope(Scope scope, boolean overwrite) throws ApiException {
		throw unavailable();
	}

	/**
	 * Deletes the named scope set.
	 *
	 * @param force delete it even when access entries or runs refer to it
	 * @param synch synchronise the discovery engine's scopes afterwards
	 */
	public void deleteScope(String name, boolean force, boolean synch) throws ApiException {
		throw unavailable();
	}

	/** Makes the discovery engine take up the stored scope sets. */
	public void synchScopes() throws ApiException {
		throw unavailable();
	}

	// ---- discovery --------------------------------------------------------------------------

	/** Starts a discovery run; returns its run id. */
	public long startDiscoveryRetID(RunDefinition runDefinition, String runName) throws ApiException {
		throw unavailable();
	}

	/** Aborts the running discovery. */
	public void abortDiscovery() throws ApiException {
		throw unavailable();
	}

	/** Aborts the discovery run with the given id. */
	public void abortDiscovery(long runId) throws ApiException {
		throw unavailable();
	}

	/** The discovery engine's state: "Idle", "Running", "Waiting" or "Aborted". */
	public String getStatus() throws ApiException {
		throw unavailable();
	}

	// ---- access entries ---------------------------------------------------------------------

	/** The entry of the given class and name; null if there is none. */
	public DiscoveryAccessEntry getDiscoveryAccessEntry(String authClassName, String name) throws ApiException {
		throw unavailable();
	}

	public DiscoveryAccessEntry[] getAllDiscoveryAccessEntries() throws ApiException {
		throw unavailable();
	}

	/** Creates or replaces the entry; returns the stored entry. */
	public DiscoveryAccessEntry updateDiscoveryAccessEntry(DiscoveryAccessEntry entry) throws ApiException {
		throw unavailable();
	}

	public void deleteDiscoveryAccessEntry(String authClassName, String name) throws ApiException {
		throw unavailable();
	}

	// ---- meta data and extended attributes --------------------------------------------------

	/** The name of the server's database. */
	public String getDbName() throws ApiException {
		throw unavailable();
	}

	/** The names of all model classes. */
	public String[] getClassNames() throws ApiException {
		server();
		return ModelClasses.names();
	}

	/** The meta data of all model classes. */
	public ObjectClass[] getAllMetaData() throws ApiException {
		throw unavailable();
	}

	/** The names of the classes with objects changed between the two times (ms since 1970). */
	public String[] getChangedClasses(long from, long to, int version) throws ApiException {
		throw unavailable();
	}

	/** The extended attribute meta data defined for the class. */
	public UserDataMeta[] getExtendedAttributeMeta(String className) throws ApiException {
		throw unavailable();
	}

	public void defineExtendedAttributeMeta(UserDataMeta meta) throws ApiException {
		throw unavailable();
	}

	public AttrNameValue[] getExtendedAttributes(Guid guid) throws ApiException {
		throw unavailable();
	}

	public void setExtendedAttributes(Guid guid, AttrNameValue[] attributes) throws ApiException {
		throw unavailable();
	}
}
