/*
 * Serves a browser test console for a remote configuration-discovery model server; it registers
 * with the OSGi HTTP service at /taddm and acts as its own HttpContext. doGet and doPost both
 * enter doRequest, which picks a handler by path info and falls back to a homepage of links and
 * forms; any Throwable a handler throws becomes an HTML 500 page from error. Most handlers open
 * the shared model-API connection, run one remote request, close the connection in a finally
 * block, and then write an HTML page built from the NLS templates plus an optional execution-time
 * line. The servlet instance holds state shared by all requests: the last GUID entered, the lazily
 * created export job and the alive flag that close clears.
 */
package com.ibm.servicestation.taddm.servlets;

import com.collation.authorizationmgr.auth.UserPrincipal;
import com.collation.platform.model.AttributeNotSetException;
import com.collation.platform.model.Guid;
import com.collation.platform.model.topology.meta.ObjectClass;
import com.collation.platform.model.topology.meta.UserDataAttributeMeta;
import com.collation.platform.model.topology.meta.UserDataMeta;
import com.collation.platform.model.topology.phys.equipment.hvac.Chiller;
import com.collation.platform.model.topology.sys.ComputerSystem;
import com.collation.platform.model.topology.sys.UnitaryComputerSystem;
import com.collation.platform.model.topology.sys.aix.AixUnitaryComputerSystem;
import com.collation.proxy.api.client.CMDBApi;
import com.collation.proxy.api.common.AttrNameValue;
import com.collation.proxy.api.util.ModelObjectFactory;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.IpAddressScope;
import com.ibm.servicestation.taddm.Activator;
import com.ibm.servicestation.taddm.ITaddmConstants;
import com.ibm.servicestation.taddm.TaddmConnection;
import com.ibm.servicestation.taddm.TaddmRestConnection;
import com.ibm.servicestation.taddm.model.TaddmModelApi;
import com.ibm.servicestation.taddm.requests.DynamicExportRequest;
import com.ibm.servicestation.taddm.requests.GetAllMetaDataRequest;
import com.ibm.servicestation.taddm.requests.GetClassesRequest;
import com.ibm.servicestation.taddm.requests.GetInventoryCountsRequest;
import com.ibm.servicestation.taddm.requests.StartDiscoveryRequest;
import com.ibm.servicestation.taddm.utils.ModelMetaNode;
import com.ibm.servicestation.taddm.utils.ResultsDocHelper;
import com.ibm.servicestation.utils.Memento;
import com.ibm.servicestation.utils.Profile;
import com.ibm.servicestation.utils.XMLMemento;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.osgi.util.NLS;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * ResultsServlet
 */
public class ResultsServlet extends HttpServlet 
	implements HttpContext, ITaddmConstants
{
	/** serialVersionUID */
	static final long serialVersionUID = 100000L;
	
	/**
	 * <code>ANCHOR</code>
	 */
	private static final String ANCHOR = "<a href=\"{0}{1}\">{2}</a>";
	
	/**
	 * <code>ALIAS</code>
	 */
	private static final String ALIAS = "/taddm";
	
	/**
	 * RestQuery
	 */
	private static class RestQuery
	{
		/**
		 * Path and query relative to the server base URL; each entry starts with a slash, so
		 * appending it to server gives a complete link.
		 */
		String href;
		/**
		 * Link text shown in the RESTful Queries list on the homepage.
		 */
		String title;
		
		public RestQuery(String href, String title)
		{
			this.href = href;
			this.title = title;
		}
	}
	
	/**
	 * Class names offered in both extended-attribute select boxes on the homepage; adding a name
	 * here adds it to both lists.
	 */
	private static final String[] CLASSES =
	{
		ComputerSystem.class.getName(),
		AixUnitaryComputerSystem.class.getName(),
		Chiller.class.getName(),
		UnitaryComputerSystem.class.getName()
	};
	
	/**
	 * <code>CODE</code>
	 */
	private static final String CODE = "<code>{0}</code>";
	
	/**
	 * <code>COPYRIGHT</code>
	 */
	private static final String COPYRIGHT = "Example Corp Confidential\nService Station Version 1 Release 1\n(C) Copyright Example Corp. 2011";
	
	/**
	 * <code>FOOTER</code>
	 */
	private static final String FOOTER = "</body></html>";
	
	/**
	 * <code>H2</code>
	 */
	private static final String H2 = "<h2>{0}</h2>";
	
	/**
	 * <code>H3</code>
	 */
	private static final String H3 = "<h3>{0}</h3>";
	
	/**
	 * <code>HEADER</code>
	 */
	private static final String HEADER = "<html><head><title>{0}</title></head><body bgcolor=\"#ffffff\"><h1>{0}</h1>";
	
	/**
	 * <code>LI</code>
	 */
	private static final String LI = "<li>{0}</li>";

	/**
	 * <code>logger</code>
	 */
	private static Log logger = Log.getLog(ResultsServlet.class);

	/**
	 * MIME-Types
	 */
	public static final String MIME_TEXT_HTML = "text/html";

	/**
	 * <code>PROFILE</code>
	 */
	private static final String PROFILE = "<small>Execution time \"{0}\"<small><br>";

	/**
	 * <code>REST_ANCHOR</code>
	 */
	private static final String REST_ANCHOR = "<a href=\"{0}{1}\">{2}</a>";
	
	/**
	 * <code>REST_QUERIES</code>
	 */
	private static final RestQuery[] REST_QUERIES =
	{
		new RestQuery("/GetTaddmVersion/getVersion/taddmversion", "TADDM Version (via webservice)"),
		new RestQuery("/rest/discovery/profiles?feed=xml", "All Discovery Profiles (via discovery)"),
		new RestQuery("/rest/discovery/profile/Level%202%20Discovery?feed=xml", "Level 2 Discovery Profile (via discovery)"),
		new RestQuery("/rest/model/DiscoveryProfile?fetchSize=2147483647&feed=xml", "All Discovery Profiles (using model)"),
		new RestQuery("/rest/discovery/scopes?feed=xml", "All Discovery Scopes (via discovery)"),
		new RestQuery("/rest/discovery/scope/Storage?feed=xml", "Storage Scope (via discovery)"),
		new RestQuery("/rest/discovery/scope/Test?feed=xml", "Test Scope (via discovery)"),
		new RestQuery("/rest/model/ModelObject/CFCB48DC71DB3A25AAF2E206A9A00623?feed=xml", "IP Address Scope (via model object)"),
		new RestQuery("/rest/model/MQLQuery?query=select displayName from Configuration where familyName equals 'DiscoverSensor'&fetchSize=2147483647&depth=1&position=1", "All Discovery Sensors (via query)"),
		new RestQuery("/rest/model/Configuration?fetchSize=2147483647&depth=1&position=1&familyName=DiscoverSensor", "All Discovery Sensors (via model)"),
		new RestQuery("/rest/model/Configuration?fetchSize=2147483647&depth=1&position=1", "All Configurations (via model)"),
		new RestQuery("/rest/discovery/status?feed=xml", "Discovery Status (via discovery)"),
		new RestQuery("/rest/model/DiscoveryRun?fetchSize=2147483647&feed=xml", "All Discovery Runs (via model)"),
		new RestQuery("/rest/model/ComputerSystem?fetchSize=2147483647&feed=xml", "All Computer Systems (via model)"),
		new RestQuery("/rest/model/DatabaseServer?fetchSize=2147483647&feed=xml", "All Database Servers (via model)"),
		new RestQuery("/rest/model/AppServer?fetchSize=2147483647&feed=xml", "All Application Servers (via model)"),
		new RestQuery("/rest/model/IpAddress?fetchSize=2147483647&feed=xml", "All IP Addresses (via model)"),
		new RestQuery("/rest/model/IpNetwork?fetchSize=2147483647&feed=xml", "All IP Networks (via model)"),
		new RestQuery("/rest/model/IpInterface?fetchSize=2147483647&feed=xml", "All IP Interfaces (via model)"),
		new RestQuery("/rest/model/Scope?fetchSize=2147483647&feed=xml", "All Scopes (via model)"),
		new RestQuery("/rest/model/ScopeElement?fetchSize=2147483647&feed=xml", "All Scope Elements (via model)"),
		// extended attributes
		new RestQuery("/rest/model/UserDataMeta?fetchSize=2147483647&depth=2&feed=xml", "All Extended Attribute Metadata (via model"),
		new RestQuery("/rest/model/AccessEntry?fetchSize=2147483647&feed=xml", "All Access Entry (via model)"),
		new RestQuery("/rest/model/MQLQuery?query=select extendedAttributes from StorageExtent where guid equals '0000000'&fetchSize=2147483647&depth=1&position=1", "Extended Attributes (via query)")
	};
	
	/**
	 * <code>RULE</code>
	 */
	private static final String RULE = "<hr size=\"1\" noshade>";

	/** TADDM_GLOBAL_CATEGORY */
	private static final String TADDM_GLOBAL_CATEGORY = "taddm_global";

	/**
	 * <code>TD</code>
	 */
	private static final String TD = "<td>{0}</td>";

	/**
	 * <code>TH</code>
	 */
	private static final String TH = "<th>{0}</th>";
	
	/**
	 * <code>TR</code>
	 */
	private static final String TR = "<tr>{0}</tr>";
	
	/**
	 * Append a child to the parent element.
	 * 
	 * @param doc 
	 * Document containing element and child
	 * @param elem
	 * Parent element
	 * @param childName
	 * Name of child element
	 * @param childValue
	 * Value of child element
	 * 
	 * @throws Exception 
	 * On error
	 */
	private static void appendChild(final Document doc, final Element elem, final String childName, final String childValue) throws Exception
	{
		// return if value is null
		if (childValue == null)
		{
			// A null value adds no element at all, so an absent field is left out of the XML
			// rather than written as an empty tag.
			return;
		}
		
		// The child must be created by the same Document that owns elem, because DOM rejects nodes
		// that belong to another document.
		Element child = doc.createElement(childName);
		child.appendChild(doc.createTextNode(childValue));
		elem.appendChild(child);
		
	}
	
	/**
	 * Bind the arguments to the message.
	 * 
	 * @param msg
	 * The message to NLS bind 
	 * @param bindings
	 * The bindings to use
	 * 
	 * @return 
	 * The NLS bound message
	 */
	private static String bind(final String msg, final Object... bindings)
	{
		// NLS.bind replaces {0}, {1} and so on with the bindings in order; for example
		// bind(ANCHOR, "/taddm", "/test", "Test") gives <a href="/taddm/test">Test</a>, and both
		// {0} slots in HEADER receive the same title.
		return NLS.bind(msg, bindings);
	}
	
	/**
	 * Create an IP-Address scope.
	 * 
	 * @param ip
	 * The IP-Address
	 * 
	 * @return
	 * The XML for the scope
	 * 
	 * @throws Exception
	 * On error
	 */
	private static String createIpScope(final String ip) throws Exception
	{
		// Builds a results document holding one ScopeElement whose ip, name and displayName all
		// carry the given value, then serializes it to a string.
		String xml = null;
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document document = db.newDocument();
		
		Element results = document.createElement("results");
		// The default namespace and the coll prefix name the same namespace, so the coll: prefix
		// in the xsi:type value below resolves into it.
		results.setAttribute("xmlns", "urn:www-collation-com:1.0");
		results.setAttribute("xmlns:coll", "urn:www-collation-com:1.0");
		results.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		results.setAttribute("xmlns:schemaLocation", "urn:www-collation-com:1.0 urn:www-collation-com:1.0/results.xsd");
		document.appendChild(results);
		
		Element scope = document.createElement("ScopeElement");
		scope.setAttribute("array", "1");
		// xsi:type is the standard XML Schema instance attribute that names the concrete type of
		// this element.
		scope.setAttribute("xsi:type", "coll:com.collation.platform.model.discovery.scope.ScopeElement");
		scope.setAttribute("guid", "scope1");
		results.appendChild(scope);
		
		// If ip is null, all three children are skipped and the ScopeElement is written with no
		// children.
		appendChild(document, scope, "ip", ip);
		appendChild(document, scope, "name", ip);
		appendChild(document, scope, "displayName", ip);
		
		// A null encoding leaves the serializer default, and true turns on indenting so the result
		// is readable.
		OutputFormat format = new OutputFormat(document, null, true);

		StringWriter out = new StringWriter();
		XMLSerializer serial = new XMLSerializer(out, format);
		// Serializing the root element writes the complete tree into the StringWriter, which then
		// holds the finished text.
		serial.asDOMSerializer();
		serial.serialize(document.getDocumentElement());
		
		xml = out.toString();
		return xml;
	}
	
	/**
	 * Create a set of scopes.
	 * 
	 * @param name
	 * Name of the scope
	 * 
	 * @return
	 * The XML of the set of scopes
	 * 
	 * @throws Exception
	 * On error
	 */
	private static String createScopeSet(final String name) throws Exception
	{
		// Same layout as createIpScope, except that the single child is a Scope that carries only
		// name and displayName.
		String xml = null;
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document document = db.newDocument();
		
		Element results = document.createElement("results");
		results.setAttribute("xmlns", "urn:www-collation-com:1.0");
		results.setAttribute("xmlns:coll", "urn:www-collation-com:1.0");
		results.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		results.setAttribute("xmlns:schemaLocation", "urn:www-collation-com:1.0 urn:www-collation-com:1.0/results.xsd");
		document.appendChild(results);
		
		Element scope = document.createElement("Scope");
		scope.setAttribute("array", "1");
		scope.setAttribute("xsi:type", "coll:com.collation.platform.model.discovery.scope.Scope");
		scope.setAttribute("guid", "scope1");
		results.appendChild(scope);
		
		// A null name leaves the Scope element with no children.
		appendChild(document, scope, "name", name);
		appendChild(document, scope, "displayName", name);
		
		OutputFormat format = new OutputFormat(document, null, true);

		StringWriter out = new StringWriter();
		XMLSerializer serial = new XMLSerializer(out, format);
		serial.asDOMSerializer();
		serial.serialize(document.getDocumentElement());
		
		xml = out.toString();
		return xml;
	}

	/** alive */
	private boolean alive = true;
	
	/** api */
	private TaddmModelApi api;

	/**
	 * <code>job</code>
	 */
	private ExportJob job = null;

	/**
	 * Background job that runs a detailed export into its own timestamped directory through the
	 * shared model API and turns any exception into an ERROR status instead of letting it escape.
	 */
	private class ExportJob extends Job {
		public ExportJob(String name) {
			super(name);
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			// Opened before the try, so the finally pairs it with closeConnection on both the
			// success path and the failure path.
			api.openConnection();
			try {
				File datadir = Activator.getDataDir();
				// A millisecond timestamp gives each run its own folder; at 12345 ms the folder is
				// named myexport_12345.
				String batch = "myexport_" + String.valueOf(System.currentTimeMillis());
				File tmpdir = new File(datadir, batch);
				// mkdirs also creates the data directory itself if it does not exist yet.
				tmpdir.mkdirs();
				DynamicExportRequest mer = new DynamicExportRequest(TaddmModelApi.getConnection());
				mer.setOutputDir(tmpdir);
				// Unlike handleFullExport, this run asks for details and leaves keepAll unset; its
				// results remain on disk only.
				mer.setFetchDetails(true);
				// The job manager's monitor is passed through so the request can report progress
				// to it, and the request's status becomes the job result.
				return mer.run(monitor);
			}
			catch (Exception e) {
				// The failure becomes an ERROR status for the plug-in id, carrying the exception
				// message and the exception itself.
				return new Status(Status.ERROR, "com.ibm.servicestation.taddm", e.getMessage(), e);
			}
			finally {
				api.closeConnection();
			}
		}
		
		/**
		 * @see Job#shouldRun()
		 */
		@Override
		public boolean shouldRun()
		{
			// Delegates to shouldSchedule, so whenever the job has been scheduled it also runs.
			return shouldSchedule();
		}
		
		/**
		 * @see Job#shouldSchedule()
		 */
		@Override
		public boolean shouldSchedule()
		{
			// Always true, so this job never vetoes its own scheduling.
			return true;
		}
	}

	/**
	 * <code>server</code>
	 */
	private String server;

	/**
	 * <code>alias</code>
	 */
	private String alias;

	/**
	 * <code>savedGuid</code>
	 */
	private String savedGuid = "A8E51E0331ED39698AB4E2890506DECC";
	
	/**
	 * Constructor
	 */
	public ResultsServlet()
	{
	}

	/**
	 * Bind the configured model API; the homepage links to its server's REST pages.
	 */
	protected void setApi(final TaddmModelApi api)
	{
		// The handlers and ExportJob reach the server through this field, so it has to be bound
		// before the first request that needs the server.
		this.api = api;
		server = "http://" + api.getHost() + ":" + api.getPort();
	}

	/**
	 * Bind the HTTP service: register this servlet, with itself as its context, at its alias.
	 */
	protected void setHttpService(final HttpService http) throws Exception
	{
		// The alias is kept in a field so unsetHttpService can unregister the same path.
		alias = ALIAS;
		// No init parameters are passed, and passing this as the HttpContext makes the service
		// consult this class's handleSecurity before each request.
		http.registerServlet(alias, this, null, this);
	}

	/**
	 * Unbind the HTTP service.
	 */
	protected void unsetHttpService(final HttpService http)
	{
		// Unregisters first so no new request is routed here, then marks the servlet closed.
		http.unregister(alias);
		close();
	}

	/**
	 * Check to see if servlet is alive.
	 * 
	 * @throws IllegalStateException
	 * If not alive
	 */
	private void checkAlive()
	{
		if (!alive)
		{
			// Thrown once close has cleared alive.
			throw new IllegalStateException();
		}
	}

	/**
	 * Cleanup after the servicing the request
	 */
	protected void cleanup(final HttpServletRequest req, final HttpServletResponse res)
	{
		if (logger.isTraceEnabled())
		{
			// Runs in the finally of doRequest for every request, after the handler or the error
			// page has finished.
			logger.trace("In cleanup");
		}
	}
	
	/**
	 * Close the servlet.
	 */
	public void close()
	{
		// Once cleared, alive stays false; nothing in this class sets it back to true.
		alive = false;
	}
	
	/**
	 * Get the get request.
	 * 
	 * @param req
	 * The request
	 * @param res
	 * The response
	 * 
	 * @throws ServletException
	 * On servlet error
	 * @throws IOException
	 * On I/O error
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		// GET and POST share one dispatcher, so every command works with either method.
		doRequest(req, res);
	}
	
	/**
	 * Get the post request.
	 * 
	 * @param req
	 * The request
	 * @param res
	 * The response
	 * 
	 * @throws ServletException
	 * On servlet error
	 * @throws IOException
	 * On I/O error
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		doRequest(req, res);
	}
	
	/**
	 * Service the request.
	 * 
	 * @param req
	 * The request
	 * @param res
	 * The response
	 * 
	 * @exception ServletException
	 * On servlet error
	 * @exception IOException
	 * On I/O error
	 */
	protected void doRequest(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException
	{
		if (logger.isTraceEnabled())
		{
			logger.trace("In doRequest");
		}

		// Path info is the part after the alias, so /taddm/classes gives /classes.
		String pi = req.getPathInfo();

		try
		{
			// Matching is exact and case-sensitive, and the first matching branch wins.
			if ("/test".equals(pi))
			{
				handleTest(req, res);
			}
			else if ("/status".equals(pi))
			{
				handleStatus(req, res);
			}
			else if ("/classes".equals(pi))
			{
				handleClasses(req, res);
			}
			else if ("/deleteGuid".equals(pi))
			{
				handleDeleteGuid(req, res);
			}
			else if ("/extendedClasses".equals(pi))
			{
				handleExtendedClasses(req, res);
			}
			else if ("/changedClasses".equals(pi))
			{
				handleChangedClasses(req, res);
			}
			else if ("/metadata".equals(pi))
			{
				handleMetadata(req, res);
			}
			else if ("/fullexport".equals(pi))
			{
				handleFullExport(req, res);
			}
			else if ("/inventory".equals(pi))
			{
				handleInventory(req, res);
			}
			else if ("/startDiscovery".equals(pi))
			{
				handleStartDiscovery(req, res);
			}
			else if ("/abortDiscovery".equals(pi))
			{
				handleAbortDiscovery(req, res);
			}
			else if ("/fetch".equals(pi))
			{
				handleFetch(req, res);
			}
			else if ("/setExtendedAttributes".equals(pi))
			{
				handleSetExtendedAttributes(req, res);
			}
			else if ("/junk".equals(pi))
			{
				handleJunk(req, res);
			}
			else if ("/queryExtendedAttributes".equals(pi))
			{
				handleQueryExtendedAttributes(req, res);
			}
			else if ("/queryExtendedAttributesMeta".equals(pi))
			{
				handleQueryExtendedAttributesMeta(req, res);
			}
			else if ("/defineExtendedAttributesMeta".equals(pi))
			{
				handleDefineExtendedAttributesMeta(req, res);
			}
			else if ("/createUsingRest".equals(pi))
			{
				handleCreateUsingRest(req, res);
			}
			else
			{
				// Covers null path info and every path that matches no command above.
				handleHomepage(req, res);
			}
		}
		catch (Throwable e)
		{
			// Catching Throwable rather than Exception makes errors produce the HTML 500 page as
			// well instead of reaching the container.
			error(req, res, e);
		}
		finally
		{
			cleanup(req, res);
		}
	}
	
	/**
	 * Handle an error
	 * 
	 * @param req
	 * The request
	 * @param res
	 * The response
	 * @param error
	 * The error
	 * 
	 * @throws IOException
	 */
	protected void error(final HttpServletRequest req, final HttpServletResponse res, final Throwable error) throws IOException
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("In error", error);
		}

		// Every failure is reported as 500, whatever its type.
		int sc = 500;
		String smsg = "Internal Server Error";

		try
		{
        	// The catch lets the error page still be written if the container refuses the status
        	// change.
        	res.setStatus(sc);
		}
		catch (IllegalStateException e)
		{
			// ignore
		}
		
		Throwable cause = null;
		// Only a ServletException gets a separate root-cause section; any other throwable shows
		// just its own stack trace.
		if (error != null && error instanceof ServletException)
		{
			cause = ((ServletException) error).getCause();
		}
			
		try
		{
			// The whole page is built in memory first and then sent with a single print.
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw, true);

			pw.println("<html>");
			pw.println("<head>");
			pw.println("<title>Error</title>");
			pw.println("</head>");
			pw.println("<body bgcolor=\"#ffffff\">");

			pw.print("<h2>HTTP Status ");
			pw.print(sc);
			pw.print(" - ");
			pw.print(smsg);
			pw.println("</h2>");

			pw.println("<hr size=\"1\" noshade>");

			pw.println("<h3>message:</h3> ");
			pw.print("<u>");
			pw.print(smsg);
			pw.println("</u></p>");

			if (error != null)
			{
				pw.println("<h3>exception:</h3>\n<pre>");
				// Stack traces are placed inside pre so their line breaks survive in the browser.
				error.printStackTrace(pw);
				pw.println("</pre></p>");
			}

			if (cause != null)
			{
				pw.println("<p><b>root cause:</b>\n<pre>");
				cause.printStackTrace(pw);
				pw.println("</pre></p>");
			}

			pw.print("<h3>request:</h3>\n<pre>");
			HttpHelper.snoop(pw, req);
			pw.println("</pre></p>");

			pw.print("<h3>attributes:</h3>\n<pre>");
			// Each request attribute is printed with its name and its toString value.
			Enumeration e = req.getAttributeNames();
			if (e != null)
			{
				while (e.hasMoreElements())
				{
					String name = (String) e.nextElement();
					Object value = req.getAttribute(name);
					pw.println("ATTRIBUTE  : " + name + "=" + value);
				}
			}
			pw.println("</pre></p>");
			pw.println("<hr size=\"1\" noshade>");

			pw.print("<small>&nbsp;</small>");

			pw.println("</body>");
			pw.println("<html>");

			res.setContentType("text/html");
			res.getOutputStream().print(sw.toString());
		}
		catch (IOException e)
		{
			// An I/O failure while sending the error page is only printed to standard error, and
			// error then returns normally.
			e.printStackTrace();
		}
	}
	
	/**
	 * Get the mime type for the resource with the given name 
	 * that this HttpContext can provide.
	 * 
	 *	@param name
	 * The name of requested resource
	 *
	 *  @return
	 * The mime type of named resource
	 */
	public String getMimeType(final String name)
	{
		// Files ending in .vtl are served as HTML.
		if (name.endsWith(".vtl"))
		{
			return MIME_TEXT_HTML;
		}
		
		return null; // use default mime types
	}
	
	/**
	 * Get a resource from the current bundle.
	 * 
	 * @param name
	 * Name of the resource
	 * 
	 * @return
	 * The URL to the resource
	 */
	public URL getResource(final String name)
	{
		// Resources are looked up through the bundle Activator; a null URL tells the HTTP service
		// that the resource does not exist.
		URL url = Activator.getResourceUrl(name);
		return url;
	}
	
	/**
	 * Abort discovery.
	 * 
	 * @param req
	 * The request
	 * @param res
	 * The response
	 * 
	 * @throws Exception 
	 * On error
	 */
	private void handleAbortDiscovery(final HttpServletRequest req, final HttpServletResponse res) throws Exception
	{
		// The profile wraps the connect, the abort and the disconnect, so the reported execution
		// time covers the whole exchange.
		Profile profile = new Profile();
		profile.open();

		api.openConnection();
		try
		{
			TaddmConnection c = TaddmModelApi.getConnection();
			
			// This local CMDBApi shadows the api field only inside the try; in the finally, api
			// means the model API field again.
			CMDBApi api = c.getCmdbApi();
			api.abortDiscovery();
		}
		finally
		{
			api.closeConnection();
			// Closed after the connection so the duration includes the disconnect.
			profile.close();
		}
		
		PrintWriter pw = res.getWriter();
		pw.println(bind(HEADER, "Abort Discovery"));
		
		pw.println(RULE);
		
		if (profile != null)
		{
			pw.println(bind(PROFILE, profile.getDurationTS()));
		}
		
		pw.println(FOOTER);
		pw.flush();
	}
	
	/**
	 * Handle the changed classes command.
	 * 
	 * @param req
	 * The request
	 * @param res
	 * The response
	 * 
	 * @throws Exception 
	 * On error
	 */
	private void handleChangedClasses(final HttpServletRequest req, final HttpServletResponse res) throws Exception
	{
		String[] classes = null;
		
		Profile profile = null;

		api.openConnection();
		try
		{
			TaddmConnection c = TaddmModelApi.getConnection();
			
			// Shadows the api field inside the try only; the finally below refers to the field.
			CMDBApi api = c.getCmdbApi();
			
			// A start of 0 and an end of the current time make the window run from the epoch up to
			// this request.
			long then = 0;
			long now = System.currentTimeMillis();
			classes = api.getChangedClasses(then, now, 4);
		}
		finally
		{
			api.closeConnection();
		}
		
		PrintWriter pw = res.getWriter();
		pw.println(bind(HEADER, "Get Changed Classes"));
		
		pw.println(bind(H2, "Classes"));
		// A null result and an empty result both print No classes.
		if (classes == null || classes.length == 0)
		{
			pw.println("No classes");
		}
		else
		{
			pw.println("<ol>");
			
			for (String clazz : classes)
			{
				// Each name goes through CODE and then LI, so x becomes <li><code>x</code></li>.
				pw.println(bind(LI, bind(CODE, clazz)));
			}
			
	        pw.println("</ol>");
		}
		
		pw.println(RULE);
		
		if (profile != null)
		{
			pw.println(bind(PROFILE, profile.getDurationTS()));
		}
		
		pw.println(FOOTER);
		pw.flush();
	}

	/**
	 * Handle the classes command.
	 * 
	 * @param req
	 * The request
	 * @param res
	 * The response
	 * 
	 * @throws Exception 
	 * On error
	 */
	private void handleClasses(final HttpServletRequest req, final HttpServletResponse res) throws Exception
	{
		String[] classes = null;
		List<Class> bases = null;
		
		Profile profile = null;

		api.openConnection();
		try
		{
			// The static connection is read only after openConnection has run on the api field.
			GetClassesRequest cr = new GetClassesRequest(TaddmModelApi.getConnection());
			// run completes before the getters are read, so classes, bases and profile all reflect
			// this one call.
			cr.run(null);
			
			classes = cr.getClasses();
			bases = cr.getBaseClasses();
			// The request's own profile supplies the execution-time line at the bottom of the
			// page.
			profile = cr.getProfile();
		}
		finally
		{
			api.closeConnection();
		}
		
		PrintWriter pw = res.getWriter();
		pw.println(bind(HEADER, "Get Classes"));
		
		pw.println(bind(H2, "Classes"));
		if (classes == null || classes.length == 0)
		{
			pw.println("No classes");
		}
		else
		{
			pw.println("<ol>");
			
			for (String clazz : classes)
			{
				pw.println(bind(LI, bind(CODE, clazz)));
			}
			
	        pw.println("</ol>");
		}
		
		pw.println(bind(H2, "Base Classes"));
		// Base classes arrive as Class objects, so their fully qualified names are printed.
		if (bases == null || bases.isEmpty())
		{
			pw.println("No base classes");
		}
		else
		{
			pw.println("<ol>");
			
			for (Class clazz : bases)
			{
				pw.println(bind(LI, bind(CODE, clazz.getName())));
			}
			
	        pw.println("</ol>");
		}

		pw.println(RULE);
		
		if (profile != null)
		{
			pw.println(bind(PROFILE, profile.getDurationTS()));
		}
		
		pw.println(FOOTER);
		pw.flush();
	}

	/**
	 * Fetches every Scope with depth 2 over REST, parses the reply into an XMLMemento and shows
	 * the raw reply under Request and the memento's output under Response; a null reply leaves
	 * memento null.
	 */
	private void handleCreateUsingRest(final HttpServletRequest req, HttpServletResponse res)
			throws Exception
	{
		Profile profile = null;
		String xml = null;
		XMLMemento memento = null;
		
		api.openConnection();
		try
		{
			TaddmConnection c = TaddmModelApi.getConnection();
			TaddmRestConnection rc = c.getRestApi();

			Map<String, Object> query = new HashMap<String, Object>();
			// Integer.MAX_VALUE is the same fetch size, 2147483647, that the REST_QUERIES links
			// put in their query strings.
			query.put("fetchSize", Integer.MAX_VALUE);
			query.put("depth", 2);
			
			// NLS.bind fills the class name into the path, giving /rest/model/Scope.
			xml = rc.get(NLS.bind("/rest/model/{0}", "Scope"), query);
			if (xml != null)
			{
				InputSource is = new InputSource(new StringReader(xml));
				// Parsing happens inside the try, so a parse failure still reaches the finally
				// that closes the connection.
				memento = XMLMemento.createReadRoot(is);
			}
		}
		finally
		{
			api.closeConnection();
		}
		
		PrintWriter pw = res.getWriter();
		
		pw.println(bind(HEADER, "Create Using Rest"));
		
		pw.println(bind(H2, "Request"));
		pw.println("<pre>");
		// The raw reply is escaped so its tags show as text inside pre.
		pw.println(HttpHelper.escape(xml));
		pw.println("</pre>");

		pw.println(bind(H2, "Response"));
		pw.println("<pre>");
		memento.write(pw);
		pw.println("</pre>");

		pw.println(RULE);
		if (profile != null)
		{
			pw.println(bind(PROFILE, profile.getDurationTS()));
		}
		pw.println(FOOTER);
		pw.flush();
	}

	/**
	 * Handle the define extended attributes meta data command.
	 * 
	 * @param req
	 * The request
	 * @param res
	 * The response
	 * 
	 * @throws Exception 
	 * On error
	 */
	private void handleDefineExtendedAttributesMeta(final HttpServletRequest req, final HttpServletResponse res) throws Exception
	{
		// q is the class name chosen in the CLASSES select box on the homepage.
		String q = req.getParameter("q");
		
		Profile profile = null;
		
		UserDataMeta[] metas = null;
		
		api.openConnection();
		try
		{
			TaddmConnection c = TaddmModelApi.getConnection();
			
			CMDBApi api = c.getCmdbApi();
			
			// define extended attributes
			UserDataMeta meta = (UserDataMeta) ModelObjectFactory.newInstance(UserDataMeta.class);
			// Uses the same category that handleSetExtendedAttributes stores its values under.
			meta.setCategory(TADDM_GLOBAL_CATEGORY);
			// The chosen class name becomes the global name of the new metadata.
			meta.setGlobalName(q);
			
			UserDataAttributeMeta firmwareActive = (UserDataAttributeMeta) ModelObjectFactory.newInstance(UserDataAttributeMeta.class);
			firmwareActive.setAttrName("FirmwareVersionActive");
			firmwareActive.setAttrType("String");
			
			UserDataAttributeMeta firmwareBackup = (UserDataAttributeMeta) ModelObjectFactory.newInstance(UserDataAttributeMeta.class);
			firmwareBackup.setAttrName("FirmwareVersionBackup");
			firmwareBackup.setAttrType("String");
			
			// Both attributes are defined as strings; handleSetExtendedAttributes later writes
			// values under these two names.
			meta.setAttrMeta(new UserDataAttributeMeta[] { firmwareActive, firmwareBackup });
			
			// The definition is sent first and then read back, so the page shows what the server
			// holds after the change rather than the local object.
			api.defineExtendedAttributeMeta(meta);
			
			metas = api.getExtendedAttributeMeta(q);
		}
		finally
		{
			// this.api is the model API field; inside the try, api meant the CMDBApi.
			this.api.closeConnection();
		}
		
		PrintWriter pw = res.getWriter();
		
		// q comes from the request, so it is escaped before going into the title.
		pw.println(bind(HEADER, "Define Extended Attributes MetaData for " + HttpHelper.escape(q)));
		
		pw.println(bind(H2, "Extended Attributes MetaData"));
		print(pw, metas);
		
		pw.println(RULE);
		if (profile != null)
		{
			pw.println(bind(PROFILE, profile.getDurationTS()));
		}
		pw.println(FOOTER);
		
		pw.flush();
	}

	/**
	 * Handle the deleteGuid command.
	 * 
	 * @param req
	 * The request
	 * @param res
	 * The response
	 * 
	 * @throws Exception 
	 * On error
	 */
	private void handleDeleteGuid(final HttpServletRequest req, final HttpServletResponse res) throws Exception
	{
		Profile profile = null;
		// q is the GUID typed into the Delete GUID form.
		String guid = req.getParameter("q");
		
		api.openConnection();
		try
		{
			TaddmConnection c = TaddmModelApi.getConnection();
			
			// Sends a REST DELETE on the model-object path; a GUID G gives
			// /rest/model/ModelObject/G.
			c.getRestApi().delete(NLS.bind("/rest/model/ModelObject/{0}", guid), null, null);
		}
		finally
		{
			api.closeConnection();
		}
		
		PrintWriter pw = res.getWriter();
		pw.println(bind(HEADER, "Delete " + HttpHelper.escape(guid)));
		
		// Reported as deleted once delete returns without throwing; any exception goes to the
		// error page instead.
		pw.println(bind(H2, HttpHelper.escape(guid) + " Deleted!"));
		
		pw.println(RULE);
		if (profile != null)
		{
			pw.println(bind(PROFILE, profile.getDurationTS()));
		}
		pw.println(FOOTER);
		
		pw.flush();
	}

	/**
	 * Handle the extendedClasses command.
	 * 
	 * @param req
	 * The request
	 * @param res
	 * The response
	 * 
	 * @throws Exception 
	 * On error
	 */
	private void handleExtendedClasses(final HttpServletRequest req, final HttpServletResponse res) throws Exception
	{
		String[] classes = null;
		
		Profile profile = null;

		api.openConnection();
		try
		{
			TaddmConnection c = TaddmModelApi.getConnection();
			
			// The page is written inside this try, so the connection stays open while the metadata
			// for each class is requested.
			GetClassesRequest cr = new GetClassesRequest(c);
			cr.run(null);
			
			classes = cr.getClasses();
		
			PrintWriter pw = res.getWriter();
			pw.println(bind(HEADER, "Get Extended Classes"));
			
			pw.println(bind(H2, "Extended Classes"));
			if (classes == null || classes.length == 0)
			{
				pw.println("No classes");
			}
			else
			{
				CMDBApi api = c.getCmdbApi();
				
				for (String clazz : classes)
				{
					// Only class names that start with the topology.sys package prefix are
					// queried.
					if (clazz.startsWith("com.collation.platform.model.topology.sys."))
					{
						System.out.println(clazz);
						
						UserDataMeta[] datas = null;
						
						try
						{
							// A failure for one class is swallowed so the remaining classes are
							// still checked and listed.
							datas = api.getExtendedAttributeMeta(clazz);
						}
						catch (Throwable t)
						{
							// ignore
						}
						
						// Classes that return no metadata get no heading, so the page lists only
						// classes that have some.
						if (datas != null && datas.length != 0)
						{
							System.out.println("***** GOT SOME *****");
							
							pw.println(bind(H3, clazz));
							pw.println("<ol>");
							for (UserDataMeta data : datas)
							{
								// NLS.bind renders each UserDataMeta through its toString.
								pw.println(bind(LI, bind(CODE, data)));
							}
							pw.println("</ol>");
						}
					}
				}
			}
			
			pw.println(RULE);
			
			if (profile != null)
			{
				pw.println(bind(PROFILE, profile.getDurationTS()));
			}
			
			pw.println(FOOTER);
			pw.flush();
		}
		finally
		{
			api.closeConnection();
		}
	}

	/**
	 * Export the data.
	 * 
	 * @param req
	 * The request
	 * @param res
	 * The response
	 * 
	 * @throws IOException
	 * On I/O error
	 */
	private void handleFetch(final HttpServletRequest req, final HttpServletResponse res) throws IOException
	{
		// The job is created once and kept in the field, so later requests see its real state.
		if (job == null) {
			job = new ExportJob("Export Job");
			// BUILD priority and user visibility stay set for every later schedule of this same
			// job.
			job.setPriority(Job.BUILD);
			job.setUser(true);
		}

		// Any state other than RUNNING, including waiting or sleeping, leads to a schedule call.
		boolean scheduled = job.getState() != Job.RUNNING;

		PrintWriter pw = res.getWriter();
		pw.println(bind(HEADER, "Fetch"));
		
		if (scheduled) {
			// The job starts after a 100 ms delay on a job-manager thread; this request returns
			// without waiting for the export.
			job.schedule(100);
			
			pw.println("Job scheduled!");
		}
		else {
			pw.println("Job currently active!");
		}

		pw.println(FOOTER);
		pw.flush();
	}

	/**
	 * Export the data.
	 * 
	 * @param req
	 * The request
	 * @param res
	 * The response
	 * 
	 * @throws Exception 
	 * On error
	 */
	private void handleFullExport(final HttpServletRequest req, final HttpServletResponse res) throws Exception
	{
		List<DynamicExportRequest.ClassInfo> results = null;
		List<String> guids = null;
		
		Profile profile = null;

		api.openConnection();
		try
		{
			File datadir = Activator.getDataDir();
			// Same naming as ExportJob; at 12345 ms the folder is myexport_12345.
			String batch = "myexport_" + String.valueOf(System.currentTimeMillis());
			File tmpdir = new File(datadir, batch);
			tmpdir.mkdirs();
			DynamicExportRequest mer = new DynamicExportRequest(TaddmModelApi.getConnection());
			// keepAll is set here, unlike in ExportJob; the class infos and GUIDs read next are
			// listed in the page.
			mer.setKeepAll(true);
			mer.setOutputDir(tmpdir);
			// Runs on the request thread with no monitor, so the response is written only after
			// the whole export finishes.
			mer.run(null);
			
			results = mer.getClassInfos();
			guids = mer.getAllGuids();
			
			profile = mer.getProfile();
		}
		finally
		{
			api.closeConnection();
		}

		PrintWriter pw = res.getWriter();
		
		pw.println(bind(HEADER, "My Export"));
		
		pw.println(bind(H2, "Results"));
		if (results == null || results.isEmpty())
		{
			pw.println("No Results");
		}
		else
		{
			pw.println("<table border=1>");
			
			pw.println("<tr>");
			pw.print(bind(TD, "&nbsp;"));
			pw.print(bind(TD, "Guids"));
			pw.print(bind(TD, "Name"));
			pw.println(bind(TD, "File"));
			pw.println("</tr>");

			// Rows are numbered from 1 in list order.
			int i = 1;
			for (DynamicExportRequest.ClassInfo result : results)
			{
				pw.println("<tr>");
				pw.println(bind(TD, i));
                // Number of GUIDs exported for this class.
                pw.println(bind(TD, result.getGuids().size()));
				pw.println(bind(TD, result.getName()));
				// Only the file's name is shown, not its folder.
				pw.println(bind(TD, result.getFile().getName()));
				pw.println("</tr>");
				
				i++;
			}
	        pw.println("</table>");
		}
		
		pw.println(bind(H2, "Guids"));
		if (guids == null || guids.isEmpty())
		{
			pw.println("No Guids");
		}
		else
		{
			pw.println("<ol>");
			for (String guid : guids)
			{
				pw.println(bind(LI, bind(CODE, guid)));
			}
	        pw.println("</ol>");
		}
		
		pw.println(RULE);
		
		if (profile != null)
		{
			pw.println(bind(PROFILE, profile.getDurationTS()));
		}
		
		pw.println(FOOTER);
		pw.flush();
	}

	/**
	 * Handle the home-page command.
	 * 
	 * @param req
	 * The request
	 * @param res
	 * The response
	 * 
	 * @throws IOException
	 * On I/O error
	 */
	private void handleHomepage(final HttpServletRequest req, final HttpServletResponse res) throws IOException
	{
        res.setContentType(ResultsServlet.MIME_TEXT_HTML);

		// The servlet path is the registered alias and serves as the link prefix, so every command
		// link routes back through doRequest; /taddm plus /classes gives /taddm/classes.
		String sp = req.getServletPath();

		PrintWriter pw = res.getWriter();
		
		pw.println(bind(HEADER, "Commands for " + server));
		
		pw.println("<ul>");
		pw.println(bind(LI, bind(ANCHOR, sp, "/test", "Test")));
		
		pw.println(bind(LI, bind(ANCHOR, sp, "/status", "Get Status")));

		pw.println(bind(LI, bind(ANCHOR, sp, "/classes", "Get Classes")));
		pw.println(bind(LI, bind(ANCHOR, sp, "/extendedClasses", "Get Extended Classes")));
		pw.println(bind(LI, bind(ANCHOR, sp, "/metadata", "Get All MetaData")));
		
		pw.println(bind(LI, bind(ANCHOR, sp, "/fullexport", "Full Export")));
		pw.println(bind(LI, bind(ANCHOR, sp, "/fetch", "Fetch")));

		pw.println(bind(LI, bind(ANCHOR, sp, "/junk", "Junk")));

		pw.println(bind(LI, bind(ANCHOR, sp, "/inventory", "Inventory Summary")));
		
		pw.println(bind(LI, bind(ANCHOR, sp, "/startDiscovery", "Start Discovery")));
		pw.println(bind(LI, bind(ANCHOR, sp, "/abortDiscovery", "Abort Discovery")));
		
		pw.println(bind(LI, bind(ANCHOR, sp, "/changedClasses", "Get Changed Classes")));
		
		pw.println(bind(LI, bind(ANCHOR, sp, "/anchors", "Anchors and Gateways")));
		
		// Each form submits the field q by GET to the matching command path.
		pw.println("<li><form method=\"get\" action=\"" + sp + "/queryExtendedAttributesMeta\">");
		pw.println("Query Extended Attributes Metadata for class: ");
		pw.println("<select name=\"q\">");
		for (String c : CLASSES)
		{
			// The option has no value attribute, so the browser submits its text, the full class
			// name, as q.
			pw.println("<option name=\"" + c + "\">" + c + "</option>");
		}
		pw.println("</select>");
		pw.println("<input type=\"submit\">");
		pw.println("</form></li>");

		pw.println("<li><form method=\"get\" action=\"" + sp + "/defineExtendedAttributesMeta\">");
		pw.println("Define Extended Attributes Metadata for class: ");
		pw.println("<select name=\"q\">");
		for (String c : CLASSES)
		{
			pw.println("<option name=\"" + c + "\">" + c + "</option>");
		}
		pw.println("</select>");
		pw.println("<input type=\"submit\">");
		pw.println("</form></li>");

		pw.println("<li><form method=\"get\" action=\"" + sp + "/queryExtendedAttributes\">");
		pw.println("Query Extended Attributes for GUID: ");
		// The last GUID used is escaped into the value attribute, so the field starts filled with
		// it.
		pw.println(bind("<input type=\"text\" name=\"q\" value=\"{0}\">", HttpHelper.escape(savedGuid)));
		pw.println("<input type=\"submit\">");
		pw.println("</form></li>");

		pw.println("<li><form method=\"get\" action=\"" + sp + "/setExtendedAttributes\">");
		pw.println("Set Extended Attributes for GUID: ");
		pw.println(bind("<input type=\"text\" name=\"q\" value=\"{0}\">", HttpHelper.escape(savedGuid)));
		pw.println("<input type=\"submit\">");
		pw.println("</form></li>");

		pw.println("</ul>");

		pw.println(bind(H2, "RESTful Things"));
		
		pw.println("<ul>");
		
		pw.println("<li><form method=\"get\" action=\"" + sp + "/deleteGuid\">");
		pw.println("Delete GUID: ");
		// This field starts empty, unlike the two GUID forms above.
		pw.println("<input type=\"text\" size=\"100\" name=\"q\">");
		pw.println("<input type=\"submit\">");
		pw.println("</form></li>");
		
		pw.println(bind(LI, bind(ANCHOR, sp, "/createUsingRest", "Create Using Rest")));
		
		pw.println("</ul>");

		pw.println(bind(H2, "RESTful Queries"));
		
		pw.println("<ul>");
		
		for (RestQuery link : REST_QUERIES)
		{
			pw.println(bind(LI, bind(REST_ANCHOR, server, link.href, link.title)));
		}
		
		pw.println("</ul>");

		pw.println(RULE);

		pw.println(FOOTER);
		pw.flush();
	}

	/**
	 * Handle the inventory command.
	 * 
	 * @param req
	 * The request
	 * @param res
	 * The response
	 * 
	 * @throws Exception 
	 * On error
	 */
	private void handleInventory(final HttpServletRequest req, final HttpServletResponse res) throws Exception
	{
		Profile profile = null;
		
		api.openConnection();
		try
		{
			GetInventoryCountsRequest isr = new GetInventoryCountsRequest(TaddmModelApi.getConnection());
			// The page reports only how long this request took.
			isr.run(null);
			
			profile = isr.getProfile();
		}
		finally
		{
			api.closeConnection();
		}
		
		PrintWriter pw = res.getWriter();
		
		pw.println(bind(HEADER, "Inventory Summary"));
		
		pw.println(RULE);
		
		if (profile != null)
		{
			pw.println(bind(PROFILE, profile.getDurationTS()));
		}
		
		pw.println(FOOTER);
		pw.flush();
	}

	/**
	 * Reads the extended attributes of one fixed StorageExtent object over REST and, when a map
	 * comes back, writes them to a local XML file as an ExtendedAttributes element with an objRef
	 * child and one attribute child per map entry.
	 */
	private void handleJunk(final HttpServletRequest req, HttpServletResponse res) throws Exception
	{
		api.openConnection();
		TaddmConnection c = TaddmModelApi.getConnection();
		
		String cn = "com.collation.platform.model.topology.dev.StorageExtent";
		String pid = "F6E4536520EE3402827B4028531B35AB";
		
		XMLMemento memento = null;
		String xml = null;
		
		File f = new File("C:/Workspaces/runtime-appliance.product/rawdata/test.xml");
		
		try
		{
			Map<?, ?> map = ResultsDocHelper.getExtendedAttributes(c.getRestApi(), cn, pid);
			if (map != null)
			{
				XMLMemento doc = XMLMemento.createWriteRoot("results");
				
				Memento root = doc.createChild("ExtendedAttributes");
				// The array attribute is set to 1 here, in the same way createIpScope and
				// createScopeSet set it on their elements.
				root.setInt("array", 1);
				root.createChild("objRef", pid);
				
				for (Map.Entry<?, ?> entry : map.entrySet())
				{
					// Each entry becomes one attribute child carrying the entry value, with the
					// entry key stored as its name attribute.
					Memento m = root.createChild("attribute", entry.getValue());
					m.setString("name", entry.getKey().toString());
				}
				
				FileWriter fw = new FileWriter(f);
				try
				{
					// The PrintWriter flushes automatically, and closing fw in the finally
					// releases the file even if printOn throws.
					doc.printOn(new PrintWriter(fw, true));
				}
				finally
				{
					fw.close();
				}
			}
		}
		finally {
			c.close();
		}
		
		PrintWriter pw = res.getWriter();
		
		pw.println(bind(HEADER, "Query Extended Attributes for " + pid));
		
		pw.println(bind(H2, "Extended Attributes using REST"));
		pw.println("<pre>");
		pw.println(HttpHelper.escape(xml));
		pw.println("</pre>");
		
		pw.println(RULE);
		pw.println(FOOTER);
		
		pw.flush();
	}

	/**
	 * Handle the metadata command.
	 * 
	 * @param req
	 * The request
	 * @param res
	 * The response
	 * 
	 * @throws Exception 
	 * On error
	 */
	private void handleMetadata(final HttpServletRequest req, final HttpServletResponse res) throws Exception
	{
		ObjectClass[] classes = null;
		String[] bases = null;
		
		Profile profile = null;
		
		ModelMetaNode.RootNode tree = null;

		api.openConnection();
		TaddmConnection c = TaddmModelApi.getConnection();
		try
		{
			GetAllMetaDataRequest amdr = new GetAllMetaDataRequest(TaddmModelApi.getConnection());
			amdr.run(null);
			
			classes = amdr.getClasses();
			bases = amdr.getBaseClasses();
			profile = amdr.getProfile();
			
			// Builds the element tree from the class metadata; the deltas and both New Way
			// sections read from it.
			tree = ModelMetaNode.getRoot(classes);
		}
		finally
		{
			c.close();
		}

		PrintWriter pw = res.getWriter();

		pw.println(bind(HEADER, "Get Metadata"));

		pw.println(bind(H2, "Deltas"));
		if (tree != null)
		{
			try
			{
				// A failure while writing the schema file is printed and the page continues.
				tree.emitXML(new File("c:/cdm-schema.xml"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			Set<String> nodeSet = new HashSet<String>(tree.getElementNames());
			// bases must not be null here, because Arrays.asList does not accept a null array.
			Set<String> baseSet = new HashSet<String>(Arrays.asList(bases));
			
			Set<String> adds = new HashSet<String>(nodeSet);
			Set<String> subs = new HashSet<String>(baseSet);
			
			// adds keeps the names found only in the tree, and subs keeps the names found only in
			// the server's base list; with a tree of {A,B} and bases of {B,C}, adds is {A}, subs
			// is {C}, and the sorted table shows A and then C.
			adds.removeAll(baseSet);
			subs.removeAll(nodeSet);

			List<String> all = new ArrayList<String>();
			all.addAll(adds);
			all.addAll(subs);
			Collections.sort(all);
			
			pw.println("<table border=1>");
			pw.println("<tr>");
			pw.println(bind(TH, "&nbsp;"));
			pw.println(bind(TH, "Delta"));
			pw.println(bind(TH, "Parent"));
			pw.println(bind(TH, "Persistent"));
			pw.println("</tr>");
			
			int i = 0;
			for (String s : all)
			{
				// Names found only in the base list have no tree element, so their Parent and
				// Persistent cells stay blank.
				ModelMetaNode.ElementNode elem = tree.findElement(s);
				ModelMetaNode.ElementNode base = null;
				if (elem != null)
				{
					base = elem.getBaseElement();
				}
				pw.println("<tr>");
				// Pre-increment numbers the rows from 1.
				pw.println(bind(TD, ++i));
				pw.println(bind(TD, s));
				if (base == null)
				{
					pw.println(bind(TD, "&nbsp;"));
					pw.println(bind(TD, "&nbsp;"));
				}
				else
				{
					pw.println(bind(TD, base.getName()));
					pw.println(bind(TD, base.getPersistable()));
				}
				pw.println("</tr>");
			}
			pw.println("</table>");
		}

		pw.println(bind(H2, "All Classes New Way"));
		if (tree == null)
		{
			pw.println("No classes");
		}
		else
		{
			printOn(pw, tree.getAllElements());
		}

		pw.println(bind(H2, "Base Classes New Way"));
		if (tree == null)
		{
			pw.println("No classes");
		}
		else
		{
			printOn(pw, tree.getElements());
		}

		pw.println(bind(H2, "All Classes Old Way"));
		if (classes == null || classes.length == 0)
		{
			pw.println("No classes");
		}
		else
		{
			int i = 1;
			pw.println("<table border=1>");
			pw.println(bind(TH, ""));
			pw.println(bind(TH, "Name"));
			pw.println(bind(TH, "Base Class"));
			pw.println(bind(TH, "Persistable"));
			for (ObjectClass clazz : classes)
			{
				pw.println("<tr>");
				// If a getter throws, the cells not yet written are skipped, but the closing tr is
				// still printed.
				try
				{
					pw.println(bind(TD, i++));
					pw.println(bind(TD, clazz.getName()));
					pw.println(bind(TD, clazz.getBaseClass()));
					pw.println(bind(TD, clazz.getPersistable()));
				}
				catch (Exception e)
				{
					// ignore
				}
				pw.println("</tr>");
			}
			pw.println("</table>");

			pw.println("<pre><ol>");
			for (ObjectClass clazz : classes)
			{
				// This second listing prints each ObjectClass through its toString.
				pw.println(bind(LI, clazz));
			}
			pw.println("</ol></pre>");
		}

		pw.println(bind(H2, "Base Classes Old Way"));
		if (bases == null || bases.length == 0)
		{
			pw.println("No base classes");
		}
		else
		{
			// Sorts the array in place, after the delta sets above were already built from it.
			Arrays.sort(bases);
			
			pw.println("<ol>");

			for (String clazz : bases)
			{
				pw.println(bind(LI, bind(CODE, clazz)));
			}

			pw.println("</ol>");
		}

		pw.println(RULE);

		if (profile != null)
		{
			pw.println(bind(PROFILE, profile.getDurationTS()));
		}
		
		pw.println(FOOTER);
		pw.flush();
	}
	
	/**
	 * Handle the query extended attributes command.
	 * 
	 * @param req
	 * The request
	 * @param res
	 * The response
	 * 
	 * @throws Exception 
	 * On error
	 */
	private void handleQueryExtendedAttributes(final HttpServletRequest req, final HttpServletResponse res) throws Exception
	{
		String q = req.getParameter("q");
		// Saved before any remote call, so the homepage forms show this GUID next time even if the
		// lookup fails; the field is shared by all requests.
		savedGuid = q;
		
		Profile profile = null;
		
		AttrNameValue[] attrs = null;
		
		XMLMemento memento = null;
		String xml = null;
		
		Map<String, Object> map = null;
		
		api.openConnection();
		try
		{
			TaddmConnection c = TaddmModelApi.getConnection();
			
			CMDBApi api = c.getCmdbApi();
			
			// The same object is read three ways: through the CMDB API here, through an MQL query
			// over REST, and through the ResultsDocHelper map.
			attrs = api.getExtendedAttributes(new Guid(q));
		
			TaddmRestConnection rc = c.getRestApi();
			
			// The GUID is placed between single quotes in the MQL text; a q of G gives where guid
			// equals 'G'.
			String query = "select extendedAttributes from ComputerSystem where guid equals '" + q + "'";
			System.out.println("QUERY: " + query);
			
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("query", query);
			
			// Only the query parameter is sent; the REST_QUERIES links add fetchSize and depth as
			// well.
			xml = rc.get("/rest/model/MQLQuery", params);
			if (xml != null)
			{
				InputSource is = new InputSource(new StringReader(xml));
				memento = XMLMemento.createReadRoot(is);
			}
			
			// savedGuid equals q at this point, so all three lookups use the same GUID.
			map = ResultsDocHelper.getExtendedAttributes(rc, "ComputerSystem", savedGuid);
		}
		finally
		{
			this.api.closeConnection();
		}
		
		PrintWriter pw = res.getWriter();
		
		pw.println(bind(HEADER, "Query Extended Attributes for " + HttpHelper.escape(q)));
		
		pw.println(bind(H2, "Extended Attributes using API"));
		print(pw, attrs);
		
		pw.println(bind(H2, "Extended Attributes using REST"));
		pw.println("<pre>");
		pw.println(HttpHelper.escape(xml));
		pw.println("</pre>");
		
		pw.println(RULE);

		pw.println("<pre>");
		if (map == null)
		{
			pw.println("null");
		}
		else
		{
			// The map's toString prints its entries as plain text, in the form {key=value, ...}.
			pw.println(map.toString());
		}
		pw.println("</pre>");
		
		pw.println(RULE);
		if (profile != null)
		{
			pw.println(bind(PROFILE, profile.getDurationTS()));
		}
		pw.println(FOOTER);
		
		pw.flush();
	}

	/**
	 * Handle the query extended attributes meta data command.
	 * 
	 * @param req
	 * The request
	 * @param res
	 * The response
	 * 
	 * @throws Exception 
	 * On error
	 */
	private void handleQueryExtendedAttributesMeta(final HttpServletRequest req, final HttpServletResponse res) throws Exception
	{
		// q is a class name from the select box, not a GUID.
		String q = req.getParameter("q");
		
		Profile profile = null;
		
		UserDataMeta[] metas = null;
		
		api.openConnection();
		try
		{
			TaddmConnection c = TaddmModelApi.getConnection();
			
			CMDBApi api = c.getCmdbApi();
			
			// This is the same call that handleDefineExtendedAttributesMeta makes after defining,
			// so both pages show the metadata in the same table layout.
			metas = api.getExtendedAttributeMeta(q);
		}
		finally
		{
			this.api.closeConnection();
		}
		
		PrintWriter pw = res.getWriter();
		
		pw.println(bind(HEADER, "Query Extended Attributes MetaData for " + HttpHelper.escape(q)));
		
		pw.println(bind(H2, "Extended Attributes MetaData"));
		print(pw, metas);
		
		pw.println(RULE);
		if (profile != null)
		{
			pw.println(bind(PROFILE, profile.getDurationTS()));
		}
		pw.println(FOOTER);
		
		pw.flush();
	}

	/**
	 * Handle security; every request is allowed.
	 * 
	 * @param req
	 * The request
	 * @param res
	 * The response
	 * 
	 * @return
	 * <code>true</code> if handled
	 * 
	 * @throws IOException
	 * On I/O error
	 */
	public boolean handleSecurity(final HttpServletRequest req, final HttpServletResponse res) throws IOException
	{
		String pi = req.getRequestURI();
		if (pi == null || pi.startsWith("/public/"))
		{
		}

		final UserPrincipal upp = new UserPrincipal("Anonymous");
		
		// Returning true lets the HTTP service go on and call the servlet for this request.
		return true;
	}

	/**
	 * Handle the set extended attributes command.
	 * 
	 * @param req
	 * The request
	 * @param res
	 * The response
	 * 
	 * @throws Exception 
	 * On error
	 */
	private void handleSetExtendedAttributes(final HttpServletRequest req, final HttpServletResponse res) throws Exception
	{
		String q = req.getParameter("q");
		savedGuid = q;
		
		Profile profile = null;
		
		AttrNameValue[] attrs = null;
		
		api.openConnection();
		try
		{
			TaddmConnection c = TaddmModelApi.getConnection();
			
			CMDBApi api = c.getCmdbApi();
			
			Guid guid = new Guid(q);
			
			// Four values under the global category: two test values and the two firmware names
			// defined by handleDefineExtendedAttributesMeta.
			attrs = new AttrNameValue[4];
			attrs[0] = new AttrNameValue("AlphaTest", "This is a string", TADDM_GLOBAL_CATEGORY);
			// An int value, unlike the other three, which are strings.
			attrs[1] = new AttrNameValue("BetaTest", 998, TADDM_GLOBAL_CATEGORY);
			attrs[2] = new AttrNameValue("FirmwareVersionActive", "SFXXX_YYY", TADDM_GLOBAL_CATEGORY);
			attrs[3] = new AttrNameValue("FirmwareVersionBackup", "SFXXX_YYY", TADDM_GLOBAL_CATEGORY);

			api.setExtendedAttributes(guid, attrs);
			
			// Read back after the write, so the table shows what the server stored rather than the
			// local array.
			attrs = api.getExtendedAttributes(guid);
		}
		finally
		{
			this.api.closeConnection();
		}
		
		PrintWriter pw = res.getWriter();
		
		pw.println(bind(HEADER, "Set Extended Attributes for " + HttpHelper.escape(q)));
		
		pw.println(bind(H2, "Extended Attributes"));
		print(pw, attrs);
		
		pw.println(RULE);
		if (profile != null)
		{
			pw.println(bind(PROFILE, profile.getDurationTS()));
		}
		pw.println(FOOTER);
		
		pw.flush();
	}

	/**
	 * Handle the start discovery command.
	 * 
	 * @param req
	 * The request
	 * @param res
	 * The response
	 * 
	 * @throws Exception 
	 * On error
	 */
	private void handleStartDiscovery(final HttpServletRequest req, final HttpServletResponse res) throws Exception
	{
		Profile profile = null;

		api.openConnection();
		try
		{
			StartDiscoveryRequest sdr = new StartDiscoveryRequest(TaddmModelApi.getConnection());
			
			// The run name, the profile name and the single scope element are fixed, so this
			// command ignores the request's parameters.
			sdr.setRunName("MyTestDiscovery");
			sdr.setProfileName("Level 1 Discovery");

			IpAddressScope bean = new IpAddressScope();
			bean.setIpAddress("192.168.1.100");
			sdr.addScopeElement(bean);
			
			// run returns before the profile is read, so the timing covers the start request.
			sdr.run(null);
			
			profile = sdr.getProfile();
		}
		finally
		{
			api.closeConnection();
		}
		
		PrintWriter pw = res.getWriter();
		
		pw.println(bind(HEADER, "Start Discovery"));
		
		pw.println(RULE);
		
		if (profile != null)
		{
			pw.println(bind(PROFILE, profile.getDurationTS()));
		}
		
		pw.println(FOOTER);
		pw.flush();
	}

	/**
	 * Handle the status command.
	 * 
	 * @param req
	 * The request
	 * @param res
	 * The response
	 * 
	 * @throws Exception 
	 * On error
	 */
	private void handleStatus(final HttpServletRequest req, final HttpServletResponse res) throws Exception
	{
		Profile profile = null;
		
		// The status comes straight from the model API, with no openConnection call in this
		// handler.
		IStatus status = api.getStatus(null);
		
		PrintWriter pw = res.getWriter();
		
		pw.println(bind(HEADER, "Status"));
		
		if (status == null)
		{
			pw.println("No status");
		}
		else
		{
			pw.println("<ul>");
			pw.println(bind(LI, status));
			IStatus[] kids = status.getChildren();
			// For a status that is not a multi-status, getChildren returns an empty array, so only
			// the top line is listed.
			for (IStatus kid : kids)
			{
				pw.println(bind(LI, kid));
			}
			pw.println("</ul>");
		}
		
		pw.println(RULE);
		
		if (profile != null)
		{
			pw.println(bind(PROFILE, profile.getDurationTS()));
		}
		
		pw.println(FOOTER);
		pw.flush();
	}

	/**
	 * Handle the test command.
	 * 
	 * @param req
	 * The request
	 * @param res
	 * The response
	 * 
	 * @throws Exception
	 * On error
	 */
	private void handleTest(final HttpServletRequest req, final HttpServletResponse res) throws Exception
	{
		Profile profile = null;
		
		// Writes only the header and footer, giving a page that exercises routing and templating
		// without any server call.
		PrintWriter pw = res.getWriter();
		
		pw.println(bind(HEADER, "Test"));
		
		pw.println(FOOTER);
		pw.flush();
	}

	/**
	 * Print the attributes.
	 * 
	 * @param pw 
	 * The print writer
	 * @param attrs
	 * The attributes
	 */
	private void print(final PrintWriter pw, final AttrNameValue[] attrs)
	{
		// Null and empty arrays both print No attributes and write no table.
		if (attrs == null || attrs.length == 0)
		{
			pw.println("No attributes");
			return;
		}
			
		pw.println("<table border=\"1\">");
		
		pw.print("<tr>");
		pw.println(bind(TH, "Category"));
		pw.println(bind(TH, "Name"));
		pw.println(bind(TH, "Value"));
		pw.print("</tr>");

		for (AttrNameValue attr : attrs)
		{
			pw.print("<tr>");
			// One row per attribute in array order, showing its category, name and value.
			pw.println(bind(TD, attr.category));
			pw.println(bind(TD, attr.name));
			pw.println(bind(TD, attr.value));
			pw.print("</tr>");
		}
		pw.println("</table>");
	}

	/**
	 * Print the meta data.
	 * 
	 * @param pw 
	 * The print writer
	 * @param metas
	 * The meta data
	 */
	private void print(final PrintWriter pw, final UserDataMeta[] metas)
	{
		if (metas == null || metas.length == 0)
		{
			pw.println("No meta data");
			return;
		}
			
		pw.println("<table border=\"1\">");
		
		pw.print("<tr>");
		pw.println(bind(TH, "Name"));
		pw.println(bind(TH, "Global"));
		pw.println(bind(TH, "Category"));
		pw.println(bind(TH, "Attribute Name"));
		pw.println(bind(TH, "Attribute Type"));
		pw.print("</tr>");

		for (UserDataMeta meta : metas)
		{
			String name = null;
			String globalName = null;
			String category = null;
			
			// The getters run in order, so if getCategory throws, name is already set but category
			// and globalName stay null; the row is still printed.
			try
			{
				name = meta.getDisplayName();
				category = meta.getCategory();
				globalName = meta.getGlobalName();
			}
			catch (AttributeNotSetException e)
			{
				// ignore
			}
			
			pw.print("<tr>");
			pw.println(bind(TD, name));
			pw.println(bind(TD, globalName));
			pw.println(bind(TD, category));
			// Two blank cells fill the Attribute Name and Attribute Type columns of the meta row.
			pw.println("<td colspan=\"2\">&nbsp;</td>");
			pw.print("</tr>");
			
			UserDataAttributeMeta[] attrs = null;
			try
			{
				// A meta whose attribute metadata is not set prints only its own row.
				attrs = meta.getAttrMeta();
			}
			catch (AttributeNotSetException e)
			{
				// ignore
			}
			
			if (attrs != null)
			{
				for (UserDataAttributeMeta attr : attrs)
				{
					String aname = null;
					String atype = null;
					try
					{
						aname = attr.getAttrName();
						atype = attr.getAttrType();
					}
					catch (AttributeNotSetException e)
					{
						// ignore
					}
		
					pw.print("<tr>");
					// Three blank cells indent each attribute under its meta and line it up with
					// the Attribute Name and Attribute Type columns.
					pw.println("<td colspan=\"3\">&nbsp;</td>");
					pw.println(bind(TD, aname));
					pw.println(bind(TD, atype));
					pw.print("</tr>");
				}
			}
		}
		pw.println("</table>");
	}

	/**
	 * Print the element nodes on the print writer. 
	 * 
	 * @param pw
	 * The print writer
	 * @param elems
	 * The element nodes
	 */
	private void printOn(final PrintWriter pw, final List<ModelMetaNode.ElementNode> elems)
	{
		// Numbering restarts at 1 for each call, so each table begins at 1.
		int i = 1;
		pw.println("<table border=1>");
		pw.println(bind(TH, ""));
		pw.println(bind(TH, "Name"));
		pw.println(bind(TH, "Persistable"));
		pw.println(bind(TH, "Base Class"));
		for (ModelMetaNode.ElementNode elem : elems)
		{
			// An element without a base gets a blank Base Class cell.
			ModelMetaNode.ElementNode base = elem.getBaseElement();

			pw.println("<tr>");
			pw.println(bind(TD, i++));
			
			pw.println(bind(TD, elem.getName()));
			// Persistable is written before Base Class, matching the header order above.
			pw.println(bind(TD, elem.getPersistable()));
			if (base == null)
			{
				pw.println(bind(TD, "&nbsp;"));
			}
			else
			{
				pw.println(bind(TD, base.getName()));
			}
			pw.println("</tr>");
		}
		pw.println("</table>");
	}
}
