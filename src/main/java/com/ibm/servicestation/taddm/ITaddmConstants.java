/*
 * Holds the shared constants for the REST client: relative resource paths (some with a {0}
 * placeholder that callers fill via NLS.bind), numeric state codes with matching status strings,
 * element and attribute names for result documents, XML namespace values and account names.
 * Classes gain unqualified access by implementing the interface, as Console does. For example,
 * Console's delete command binds a guid into MODEL_OBJECT_BY_GUID_URI to address one object, and
 * its slim and prime commands put generated documents to MODEL_OBJECT_URI.
 */
package com.ibm.servicestation.taddm;

/**
 * Interface fields are implicitly public static final, so every implementer shares these values
 * and cannot reassign them.
 */
public interface ITaddmConstants {
	/** The copyright. */
	public final static String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme Industries 2011, 2022";

	/** The Constant ADDRESS_SCOPE_TYPE. */
	public final static String ADDRESS_SCOPE_TYPE = "IpAddressScope";

	/** The Constant ARRAY. */
	public final static String ARRAY = "array";

	/** The Constant DEFAULT_WEB_PORT. */
	public final static int DEFAULT_WEB_PORT = 9430;

	/** The Constant DISCOVERY_STATUS_URI for the RESTful api. */
	public final static String DISCOVERY_STATUS_URI = "/rest/discovery/status";

	/** The Constant DISCOVERY_SCOPE_URI for the RESTful api. */
	public final static String DISCOVERY_SCOPE_URI = "/rest/discovery/scope/{0}";

	/** The Constant DISCOVERY_START_URI for the RESTful api. */
	public final static String DISCOVERY_START_URI = "/rest/discovery/start/{0}";

	/** The Constant MODEL_OBJECT_CLASS_URI for the RESTful api. */
	public final static String MODEL_OBJECT_CLASS_URI = "/rest/model/{0}";

	/** The Constant MQL_QUERY_URI for the RESTful api. */
	public final static String MQL_QUERY_URI = "/rest/model/MQLQuery";

	/** The Constant MODEL_OBJECT_URI for the RESTful api. */
	public final static String MODEL_OBJECT_URI = "/rest/model/ModelObject";

	/** The Constant MODEL_OBJECT_BY_GUID_URI for the RESTful api. */
	public final static String MODEL_OBJECT_BY_GUID_URI = "/rest/model/ModelObject/{0}";

	/** The Constant TADDM_VERSION_URI for the RESTful api. */
	public final static String TADDM_VERSION_URI = "/GetTaddmVersion/getVersion/taddmversion";

	/** TADDM State */

	public final static int TADDM_STATE_UNKNOWN = 0;
	/**
	 * The state codes run from 0 (unknown) to 3 and correspond by name to the four status strings
	 * below. Nothing in these declarations links an int to its string, so adding a state means
	 * updating both groups together.
	 */
	public final static int TADDM_STATE_RUNNING = 1;
	public final static int TADDM_STATE_FAILED = 2;
	public final static int TADDM_STATE_STOPPED = 3;

	public final static String TADDM_STATUS_RUNNING = "Running";
	public final static String TADDM_STATUS_FAILED = "Failed";
	public final static String TADDM_STATUS_STOPPED = "Stopped";
	public final static String TADDM_STATUS_UNKNOWN = "Unknown";

	/**
	 * HTTP method tokens, uppercase as they appear in the HTTP request line.
	 */
	public final static String PUT_METHOD = "PUT";
	public final static String GET_METHOD = "GET";
	public final static String POST_METHOD = "POST";
	public final static String DELETE_METHOD = "DELETE";

	/**
	 * Element and attribute names for building and reading model result documents. XML names are
	 * case-sensitive, so these must match exactly; for example, the key is keyGuid, not keyguid.
	 */
	public final static String MODEL_OBJECT = "ModelObject";
	public final static String GUID = "guid";
	public final static String KEY_GUID = "keyGuid";
	public final static String NAME = "name";
	public final static String DISPLAY_NAME = "displayName";
	public final static String LAST_MODIFIED = "lastModified";
	public final static long DEFAULT_LAST_MODIFIED = -1;
	public final static String FETCH_SIZE = "fetchSize";
	public final static String DEPTH = "depth";
	public final static String POSITION = "position";
	public final static String QUERY = "query";
	public final static String STATUS = "status";
	public final static String ACCESS_ENTRY = "AccessEntry";
	public final static String CONFIGURATION = "Configuration";
	public final static String DISCOVERY_RUN = "DiscoveryRun";
	public final static String DISCOVERY_PROFILE_ELEMENT = "DiscoveryProfile";
	public final static String SCOPE = "Scope";
	public final static String EXCLUDES = "excludes";
	public final static String SCOPE_ELEMENT = "ScopeElement";
	public final static String SCOPE_ELEMENTS = "scopeElements";
	public final static String ELEMENTS = "elements";
	public final static String IP = "ip";
	public final static String IP_ADDRESS = "ipAddress";
	public final static String SUBNET_MASK = "subnetMask";
	public final static String START = "start";
	public final static String END = "end";
	public final static String ENABLED = "enabled";
	public final static String RUN_NAME = "runName";
	public final static String START_TIME = "startTime";
	public final static String END_TIME = "endTime";
	public final static String DISCOVER_RUN_ID = "discoverRunId";
	public final static String DISCOVERY_PROFILE = "discoveryProfile";
	public final static String INITIATOR = "initiator";
	public final static String RUN_TYPE = "runType";
	public final static String TERMINATION_TYPE = "terminationType";
	public final static String SERVER_ID = "serverId";
	public final static String RESULTS = "results";

	/** The Constant ADDRESS_SCOPE_CLASSNAME for REST api. */
	public final static String ADDRESS_SCOPE_CLASSNAME = "coll:com.collation.platform.model.discovery.scope.IpAddressScope";

	/** The Constant RANGE_SCOPE_CLASSNAME for REST api. */
	public final static String RANGE_SCOPE_CLASSNAME = "coll:com.collation.platform.model.discovery.scope.IpRangeScope";

	/** The Constant NETWORK_SCOPE_CLASSNAME for REST api. */
	public final static String NETWORK_SCOPE_CLASSNAME = "coll:com.collation.platform.model.discovery.scope.IpNetworkScope";

	/**
	 * The coll: prefix on these class names resolves only in a document that declares that prefix,
	 * using the attribute name held in XMLNS_COLL.
	 */
	public final static String SCOPE_CLASSNAME = "coll:com.collation.platform.model.discovery.scope.Scope";

	public final static String NS_COLLATION_COM = "urn:www-collation-com:1.0";

	/**
	 * NS_SCHEMA_LOC pairs a namespace with its schema location, separated by a space, which is the
	 * layout the schemaLocation attribute uses.
	 */
	public final static String NS_SCHEMA_INSTANCE = "http://www.w3.org/2001/XMLSchema-instance";
	public final static String NS_SCHEMA_LOC = "urn:www-collation-com:1.0 urn:www-collation-com:1.0/results.xsd";
	public final static String XMLNS = "xmlns";
	public final static String XMLNS_COLL = "xmlns:coll";
	public final static String XMLNS_SCHEMA_LOC = "xmlns:schemaLocation";
	public final static String XMLNS_XSI = "xmlns:xsi";
	public final static String XSI_TYPE = "xsi:type";

	/** The Constant COLLATION_HOME. */
	public final static String COLLATION_HOME = "com.collation.home";

	/**
	 * Console's migration-reset command passes TADDM_USER as the final argument to su -l -c, so
	 * migration.sh runs under that account's login environment. TADDM_USER_HOME is built from the
	 * same name and is fixed when the interface loads.
	 */
	public final static String TADDM_USER = "taddmusr";
	public final static String DEFAULT_USER = "administrator";
	public final static String TADDM_USER_HOME = "/home/" + TADDM_USER;
	/**
	 * The path has no leading slash, so it only has meaning once a caller joins it to a base
	 * directory.
	 */
	public final static String TADDM_BACKUP_PATH = "backup/taddm"; //$NON-NLS-1$
}
