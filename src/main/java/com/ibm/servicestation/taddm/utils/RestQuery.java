/*
 * Builds a fixed catalogue of titled REST requests and splits each href once, at construction,
 * into a path and a raw query string. The query string is kept unparsed; getParams turns it into
 * name/value pairs anew on each call, and toString joins title, path and query back together for
 * display. QUERIES is built when the class loads, and many of its entries use DEFAULT_FETCH_SIZE
 * as their page size.
 */
package com.ibm.servicestation.taddm.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * A titled REST query.
 * <p>
 * The href is split into its URI and its query parameters.
 */
public class RestQuery {

	static final String COPYRIGHT = //
    "IBM Confidential\n"+ //
    "Technical Support Appliance Version 2 Release 11 Modification 0\n"+ //
    "(C) Copyright IBM Corp. 2011, 2022";

	/**
	 * Joined into many QUERIES hrefs as the fetchSize value while the class loads, so changing it
	 * changes all of those entries at once.
	 */
	public static final int DEFAULT_FETCH_SIZE = 500;
	/**
	 * MQLQuery entries keep raw spaces and quotes in the query text, and they express conditions
	 * with words such as "equals" rather than '='. Each of their parameters therefore holds
	 * exactly one '=' and survives the split in getParams.
	 */
	public static final RestQuery[] QUERIES = {
		new RestQuery("/GetTaddmVersion/getVersion/taddmversion", "TADDM Version (via webservice)"),
		new RestQuery("/rest/discovery/profiles?feed=xml", "All Discovery Profiles (via discovery)"),
		new RestQuery("/rest/discovery/profile/Level%202%20Discovery?feed=xml", "Level 2 Discovery Profile (via discovery)"),
		new RestQuery("/rest/model/DiscoveryProfile?fetchSize="+DEFAULT_FETCH_SIZE+"&feed=xml", "All Discovery Profiles (using model)"),
		new RestQuery("/rest/discovery/scopes?feed=xml", "All Discovery Scopes (via discovery)"),
		new RestQuery("/rest/discovery/scope/Storage?feed=xml", "Storage Scope (via discovery)"),
		new RestQuery("/rest/discovery/scope/Test?feed=xml", "Test Scope (via discovery)"),
		new RestQuery("/rest/model/ModelObject/CFCB48DC71DB3A25AAF2E206A9A00623?feed=xml", "IP Address Scope (via model object)"),
		new RestQuery("/rest/model/MQLQuery?query=select displayName from Configuration where familyName equals 'DiscoverSensor'&fetchSize="+DEFAULT_FETCH_SIZE+"&depth=1&position=1", "All Discovery Sensors (via query)"),
		new RestQuery("/rest/model/Configuration?fetchSize="+DEFAULT_FETCH_SIZE+"&depth=1&position=1&familyName=DiscoverSensor", "All Discovery Sensors (via model)"),
		new RestQuery("/rest/model/Configuration?fetchSize="+DEFAULT_FETCH_SIZE+"&depth=1&position=1", "All Configurations (via model)"),
		new RestQuery("/rest/discovery/status?feed=xml", "Discovery Status (via discovery)"),
		new RestQuery("/rest/model/DiscoveryRun?fetchSize="+DEFAULT_FETCH_SIZE+"&feed=xml", "All Discovery Runs (via model)"),
		new RestQuery("/rest/model/MQLQuery?query=select * from DiscoveryRun order by endTime asc&fetchSize="+DEFAULT_FETCH_SIZE+"&depth=1&position=1", "All Discovery Runs (via query ascending)"),
		new RestQuery("/rest/model/MQLQuery?query=select * from DiscoveryRun order by endTime desc&fetchSize="+DEFAULT_FETCH_SIZE+"&depth=1&position=1", "All Discovery Runs (via query descending)"),
		new RestQuery("/rest/model/ComputerSystem?fetchSize="+DEFAULT_FETCH_SIZE+"&feed=xml", "All Computer Systems (via model)"),
		new RestQuery("/rest/model/MQLQuery?query=select * from ComputerSystem where type equals 'IpDevice'&fetchSize="+DEFAULT_FETCH_SIZE+"&depth=1&position=1", "Unknown IPs (via query)"),
		new RestQuery("/rest/model/ComputerSystem?fetchSize="+DEFAULT_FETCH_SIZE+"&type=IpDevice&feed=xml", "Unknown IPs (via model)"),
		new RestQuery("/rest/model/DatabaseServer?fetchSize="+DEFAULT_FETCH_SIZE+"&feed=xml", "All Database Servers (via model)"),
		new RestQuery("/rest/model/AppServer?fetchSize="+DEFAULT_FETCH_SIZE+"&feed=xml", "All Application Servers (via model)"),
		new RestQuery("/rest/model/IpAddress?fetchSize="+DEFAULT_FETCH_SIZE+"&feed=xml", "All IP Addresses (via model)"),
		new RestQuery("/rest/model/IpNetwork?fetchSize="+DEFAULT_FETCH_SIZE+"&feed=xml", "All IP Networks (via model)"),
		new RestQuery("/rest/model/IpInterface?fetchSize="+DEFAULT_FETCH_SIZE+"&feed=xml", "All IP Interfaces (via model)"),
		new RestQuery("/rest/model/Scope?fetchSize="+DEFAULT_FETCH_SIZE+"&feed=xml", "All Scopes (via model)"),
		new RestQuery("/rest/model/ScopeElement?fetchSize="+DEFAULT_FETCH_SIZE+"&feed=xml", "All Scope Elements (via model)"),
		new RestQuery("/rest/model/UserDataMeta?fetchSize="+DEFAULT_FETCH_SIZE+"&depth=2&feed=xml", "All Extended Attribute Metadata (via model"),
		new RestQuery("/rest/model/AccessEntry?fetchSize="+DEFAULT_FETCH_SIZE+"&feed=xml", "All Access Entry (via model)"),
		new RestQuery("/rest/model/OperatingSystem?fetchSize="+DEFAULT_FETCH_SIZE+"&feed=xml", "All Operating Systems (via model)"),
		new RestQuery("/rest/model/MQLQuery?query=select * from ComputerSystem where signature starts-with 'RestExample'&fetchSize="+DEFAULT_FETCH_SIZE+"&depth=2&position=1", "All Computer Systems from Rest Example (via query)"),
		new RestQuery("/rest/model/MQLQuery?query=select extendedAttributes from StorageExtent where guid equals '0000000'&fetchSize="+DEFAULT_FETCH_SIZE+"&depth=1&position=1", "Extended Attributes (via query)")
	};

	/**
	 * uri is the text before the first '?' and params the text between the first and second '?'.
	 * params stays null when the href has no query.
	 */
	private String uri, params, title;

	public RestQuery(String href, String title) {
		// String.split drops trailing empty strings, so "/a?" yields only ["/a"] and params stays
		// null. A bare "?" yields an empty array, which leaves uri null as well.
		final String[] ar = href.split("\\?");
		if (ar.length > 0)
			uri = ar[0];
		if (ar.length > 1)
			params = ar[1];
		this.title = title;
	}

	public String getUri() {
		return uri;
	}

	/**
	 * Splits on '&' and then on '='. For example, "fetchSize=500&feed=xml" gives {fetchSize=500,
	 * feed=xml}. A HashMap keeps no order, and for a repeated name the later value wins.
	 */
	public Map<String, String> getParams() {
		final Map<String, String> map = new HashMap<String, String>();
		if (params != null) {
			String[] nvs = params.split("\\&");
			// For params "&", the split yields nothing, so the whole string is kept as one piece;
			// that piece then fails the two-part check below and is reported.
			if (nvs == null || nvs.length == 0)
				nvs = new String[] { params };
			for (final String nv : nvs) {
				final String[] ar = nv.split("\\=");
				// Only pieces with exactly one '=' are kept. "a=" splits to ["a"] and "a=b=c" to
				// three parts, and both are reported on stderr and dropped.
				if (ar.length == 2)
					map.put(ar[0], ar[1]);
				else
					System.err.println(nv + " ignored!");
			}
		}
		return map;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public String toString() {
		// Produces "title - uri?params", for example "Test Scope (via discovery) -
		// /rest/discovery/scope/Test?feed=xml". The '?' is omitted when there are no params.
		final StringBuffer s = new StringBuffer();
		s.append(title);
		s.append(" - ");
		s.append(uri);
		if (params != null) {
			s.append('?');
			s.append(params);
		}
		return s.toString();
	}

}
