/*
 * Checks ResultsServlet's pages over HTTP on port 8080, with one console shared by the whole
 * class. start links the first provider and seeds two computer systems; stop closes the console.
 * Each page is fetched with get, which also leaves the response code in the static status field
 * for the next assertion. Tests share the store, and one of them deletes a computer system, so the
 * guid of an existing system is read again each time it is needed.
 */
package com.ibm.servicestation.taddm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The diagnostic pages of ResultsServlet, registered at /taddm with the HTTP service of the start command,
 * over HTTP against the server stand-in's store.
 */
public class ResultsIT {

	private static final String CS = "com.collation.platform.model.topology.sys.ComputerSystem";

	/**
	 * Shared by every test in the class; created before the first test and closed after the last.
	 */
	private static EquinoxConsole console;

	/**
	 * Overwritten by every get call, so it must be read right after the call it belongs to.
	 */
	private static int status;

	@BeforeClass
	public static void start() throws Exception {
		console = new EquinoxConsole();
		console.run("tlink 0");
		console.run("texample create computer_system 2");
	}

	@AfterClass
	public static void stop() throws Exception {
		console.close();
	}

	/** The page's text; its status code in status. */
	private static String get(String page) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080/taddm" + page).openConnection();
		status = c.getResponseCode();
		// HttpURLConnection throws on getInputStream for error codes, so bodies with a code of 400
		// or more are read from the error stream instead.
		try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The guid of a computer system of the store. */
	private static String aComputerSystem() throws Exception {
		// Reads the first guid from the MQL query's JSON output; the assertion fails if the store
		// holds no computer system.
		Matcher m = Pattern.compile("\"guid\":\"([0-9A-F]{32})\"")
				.matcher(console.run("tget /rest/model/MQLQuery 'query=select guid from ComputerSystem&feed=json'"));
		assertTrue(m.find());
		return m.group(1);
	}

	@Test
	public void homepage() throws Exception {
		String home = get("/");
		assertEquals(200, status);
		assertTrue(home, home.contains("Commands for http://127.0.0.1:9430"));
		assertTrue(home, home.contains("action=\"/taddm/defineExtendedAttributesMeta\""));
		assertTrue(home, home.contains("<a href=\"http://127.0.0.1:9430/rest/model/ComputerSystem?fetchSize="));
	}

	@Test
	public void readPages() throws Exception {
		assertTrue(get("/classes").contains(CS));
		// texample's computer systems are Linux ones
		assertTrue(get("/changedClasses").contains("<code>com.collation.platform.model.topology.sys.linux.Linux</code>"));
		// the page asks for the counts of no dataset: the request refuses that
		assertTrue(get("/inventory").contains("IllegalArgumentException: Missing datasets"));
		// The refusal comes back as a 500 response, not as a page with code 200.
		assertEquals(500, status);
	}

	@Test
	public void extendedAttributesAndDelete() throws Exception {
		// Defining the extended attribute metadata for ComputerSystem comes first; the metadata
		// query and the class list below depend on it.
		String defined = get("/defineExtendedAttributesMeta?q=" + CS);
		assertTrue(defined, defined.contains("FirmwareVersionBackup"));
		String meta = get("/queryExtendedAttributesMeta?q=" + CS);
		assertTrue(meta, meta.contains("FirmwareVersionActive") && meta.contains("taddm_global"));
		assertTrue(get("/extendedClasses").contains("<h3>" + CS + "</h3>"));

		String guid = aComputerSystem();
		// Sets the attribute values AlphaTest and 998 on the chosen system; the page lists them in
		// table cells.
		String set = get("/setExtendedAttributes?q=" + guid);
		assertTrue(set, set.contains("<td>AlphaTest</td>") && set.contains("<td>998</td>"));
		String query = get("/queryExtendedAttributes?q=" + guid);
		// through the API, through the MQL query over REST, and as read by ResultsDocHelper
		assertTrue(query, query.contains("<td>taddm_global</td>\n<td>FirmwareVersionActive</td>"));
		// The XML-like value comes back HTML-escaped inside the page.
		assertTrue(query, query.contains("&lt;AlphaTest&gt;This is a string&lt;/AlphaTest&gt;"));
		assertTrue(query, query.contains("BetaTest=998"));

		// After deleteGuid reports the deletion, the guid must no longer appear in the MQL query
		// results.
		assertTrue(get("/deleteGuid?q=" + guid).contains(guid + " Deleted!"));
		assertFalse(console.run("tget /rest/model/MQLQuery 'query=select guid from ComputerSystem&feed=json'")
				.contains("\"guid\":\"" + guid + "\""));
	}

	@Test
	public void createUsingRest() throws Exception {
		String rest = get("/createUsingRest");
		assertEquals(200, status);
		assertTrue(rest, rest.contains("Create Using Rest") && rest.contains("&lt;results"));
	}

	@Test
	public void export() throws Exception {
		String guid = aComputerSystem();
		// The full export page lists the guids of the stored systems, each inside a code element.
		String export = get("/fullexport");
		assertEquals(200, status);
		assertTrue(export, export.contains("<code>" + guid + "</code>"));
	}
}
