// Plain stand-in for the discovery server that the plug-in talks to: one in-memory store of model objects,
// served over HTTP (REST, with Basic authentication) on 127.0.0.1 and to the client library's stand-in in
// this JVM. It is not that server; it answers, from its store, the requests the plug-in makes.
package stubs.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubs.server.ModelStore.StoredObject;

/**
 * The discovery server stand-in. It listens on 127.0.0.1 at its port, accepts requests only with HTTP
 * Basic credentials of its one user (else 401), and answers, computed from its {@link ModelStore}:
 * <ul>
 * <li>{@code PUT /rest/model/ModelObject}: a results document; creates or updates its objects (see
 * {@link ResultsReader}); answers the stored top-level objects (model feed, depth 1);</li>
 * <li>{@code GET /rest/model/ModelObject/<guid>}, {@code DELETE} the same: the object (deleted with the
 * objects that belong to it); 404 if there is none;</li>
 * <li>{@code GET /rest/model/MQLQuery?query=...}: the objects the query ({@link MqlQuery}) selects;</li>
 * <li>{@code GET /rest/model/<Class>?<attr>=<value>...}: the objects of the class (and its subclasses)
 * with those attribute values (ModelObject: all objects);</li>
 * <li>{@code GET /rest/discovery/profiles}, {@code /profile/<name>}, {@code /scopes}, {@code /scope/<name>}:
 * the DiscoveryProfile or Scope objects (all, or the one of that name; 404 if none) with all they hold;</li>
 * <li>{@code GET /rest/discovery/status}: {@code <status>state</status>}, the state of the discovery
 * engine ({@link DiscoveryEngine}): Idle, Running, Waiting or Aborted;</li>
 * <li>{@code GET /GetTaddmVersion/getVersion/taddmversion}: {@code <HTML><BODY>version</BODY></HTML>}.</li>
 * </ul>
 * Object lists take {@code feed=xml|json} (default xml), {@code depth} (default 1; the discovery paths
 * write everything), {@code position} (from 1) and {@code fetchSize} (default all); the model paths add
 * the header {@code Pragma: TADDMQueryComplete="true|false"}. The model feed names each object element
 * ModelObject; the discovery feed names it by its class. A bad request gets 400, an unknown path 404,
 * another method 405, each with a short text.
 * <p>
 * From its start the store holds the server's default access entries (credentials named "default":
 * Sybase "sa", Oracle "system", SNMP, WebLogic "weblogic"), and the sensors and discovery profiles of its
 * {@link DiscoveryEngine}, which keeps the discovery runs. The client library's stand-in finds a running
 * server with {@link #find(String, int)} and works on the same store.
 */
public class DiscoveryServer {

	/** The version the server reports. */
	public static final String VERSION = "1.0";

	/** The servers started in this JVM and not stopped, in the order they were started. */
	private static final List<DiscoveryServer> RUNNING = new CopyOnWriteArrayList<DiscoveryServer>();

	private static final String XML = "text/xml; charset=UTF-8";
	private static final String JSON = "application/json; charset=UTF-8";
	private static final String TEXT = "text/plain; charset=UTF-8";

	private final int port_;
	private final String user_;
	private final String password_;
	private final ModelStore store_ = new ModelStore();
	private final DiscoveryEngine discovery_;
	private HttpServer http_;
	private ExecutorService executor_;

	/** A failed request: its HTTP status and a short text. */
	private static final class Failure extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;

		Failure(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/**
	 * @param port port to listen on, on 127.0.0.1; 0 for any free port
	 * @param user the one user it accepts
	 * @param password that user's password
	 */
	public DiscoveryServer(int port, String user, String password) {
		port_ = port;
		user_ = user;
		password_ = password;
		addDefaultCredentials();
		discovery_ = new DiscoveryEngine(store_, "127.0.0.1:" + port);
	}

	/** Stores the access entries a server holds from its start: the ones named "default". */
	private void addDefaultCredentials() {
		String auth = "com.collation.platform.security.auth.";
		addAccessEntry(auth + "SybaseAuth", "default", Map.of("username", "sa"));
		addAccessEntry(auth + "OracleAuth", "default", Map.of("username", "system"));
		addAccessEntry(auth + "SnmpAuth", "default", Map.of("community", "public"));
		addAccessEntry(auth + "WeblogicAuth", "default", Map.of("username", "weblogic"));
	}

	private void addAccessEntry(String authClassName, String name, Map<String, Object> properties) {
		Map<String, Object> attrs = new LinkedHashMap<String, Object>();
		attrs.put("authClassName", authClassName);
		attrs.put("name", name);
		attrs.put("properties", properties);
		store_.create(null, ModelClasses.ACCESS_ENTRY, attrs, null);
	}

	/** Starts listening; the server can then be found with {@link #find(String, int)}. */
	public synchronized void start() throws IOException {
		if (http_ != null) {
			return;
		}
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port_), 0);
		executor_ = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "discovery-server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(executor_);
		http.createContext("/", this::handle);
		http.start();
		http_ = http;
		RUNNING.add(this);
	}

	/** Stops listening; the store keeps its objects. */
	public synchronized void stop() {
		RUNNING.remove(this);
		discovery_.stop();
		if (http_ != null) {
			http_.stop(0);
			executor_.shutdownNow();
			http_ = null;
		}
	}

	/** Whether it listens and its components serve (see {@link #serving()}). */
	public synchronized boolean isRunning() {
		return http_ != null && serving();
	}

	/** The component state that the server's control tool (bin/control) writes: state, changed, ready. */
	public static final File CONTROL_STATE = new File("/opt/ibm/taddm/dist/var/standin-control.properties");

	/**
	 * Whether the components serve: not when {@link #CONTROL_STATE} says the server is stopped, or started
	 * but not yet ready (its time "ready", in milliseconds, still to come); without that file they serve.
	 */
	public static boolean serving() {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(CONTROL_STATE)) {
			p.load(in);
		} catch (IOException e) {
			return true;
		}
		if ("stopped".equals(p.getProperty("state"))) {
			return false;
		}
		try {
			return System.currentTimeMillis() >= Long.parseLong(p.getProperty("ready", "0").trim());
		} catch (NumberFormatException e) {
			return true;
		}
	}

	/** The port it listens on (the one it was given, or the free port it took). */
	public synchronized int getPort() {
		return http_ != null ? http_.getAddress().getPort() : port_;
	}

	public ModelStore getStore() {
		return store_;
	}

	/** The discovery engine: its runs, over the profiles and sensors of the store. */
	public DiscoveryEngine getDiscovery() {
		return discovery_;
	}

	/** Whether the user and password are the server's. */
	public boolean authenticate(String user, String password) {
		return user_ != null && user_.equals(user) && password_ != null && password_.equals(password);
	}

	/**
	 * The running server of this JVM that serves the host and port; null if there is none. The host must
	 * be this machine's loopback (or null); a port below 0 takes the first server started.
	 */
	public static DiscoveryServer find(String host, int port) {
		if (host != null) {
			try {
				if (!InetAddress.getByName(host).isLoopbackAddress()) {
					return null;
				}
			} catch (IOException e) {
				return null;
			}
		}
		for (DiscoveryServer s : RUNNING) {
			if (port < 0 || s.getPort() == port) {
				return s;
			}
		}
		return null;
	}

	/** The discovery engine's state: "Idle", "Running", "Waiting" or "Aborted" (see {@link DiscoveryEngine#getStatus()}). */
	public String getDiscoveryStatus() {
		return discovery_.getStatus();
	}

	// ---- HTTP --------------------------------------------------------------------------------

	private void handle(HttpExchange ex) throws IOException {
		try {
			try {
				if (!serving()) {
					throw new Failure(503, "Service unavailable: the server's components are stopped or still starting");
				}
				if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
					ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"discovery\"");
					throw new Failure(401, "Unauthorized: wrong user or password");
				}
				answer(ex);
			} catch (Failure f) {
				send(ex, f.code, TEXT, f.getMessage() + "\n");
			} catch (IllegalArgumentException e) {
				send(ex, 400, TEXT, "Bad request: " + e.getMessage() + "\n");
			} catch (Exception e) {
				send(ex, 500, TEXT, "Server error: " + e + "\n");
			}
		} finally {
			ex.close();
		}
	}

	private boolean authorized(String header) {
		if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
			return false;
		}
		final String pair;
		try {
			pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return false;
		}
		int colon = pair.indexOf(':');
		return colon >= 0 && authenticate(pair.substring(0, colon), pair.substring(colon + 1));
	}

	private void answer(HttpExchange ex) throws Exception {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath();
		Map<String, String> params = params(ex.getRequestURI().getRawQuery());
		if (path.equals("/rest/model/ModelObject") && "PUT".equals(method)) {
			List<StoredObject> stored;
			try (InputStream in = ex.getRequestBody()) {
				stored = ResultsReader.read(store_, in);
			} catch (org.xml.sax.SAXException e) {
				throw new IllegalArgumentException("Not a results document: " + e.getMessage());
			}
			send(ex, 200, XML, ResultsWriter.xml(store_, stored, "ModelObject", null, 1));
		} else if (path.startsWith("/rest/model/ModelObject/")) {
			String guid = path.substring("/rest/model/ModelObject/".length());
			StoredObject o = store_.get(guid);
			if ("DELETE".equals(method)) {
				List<StoredObject> deleted = store_.delete(guid);
				if (deleted.isEmpty()) {
					throw new Failure(404, "Object not found: " + guid);
				}
				send(ex, 200, XML, ResultsWriter.xml(store_, deleted.subList(0, 1), "ModelObject", null, 1));
			} else {
				allow(method, "GET");
				if (o == null) {
					throw new Failure(404, "Object not found: " + guid);
				}
				sendObjects(ex, params, List.of(o), null, "ModelObject", 1, false);
			}
		} else if (path.equals("/rest/model/MQLQuery")) {
			allow(method, "GET");
			MqlQuery q = MqlQuery.parse(params.get("query"));
			checkClass(q.getClassName());
			sendObjects(ex, params, q.run(store_), q.getSelect(), "ModelObject", 1, true);
		} else if (path.startsWith("/rest/model/") && path.indexOf('/', "/rest/model/".length()) < 0) {
			allow(method, "GET");
			String className = path.substring("/rest/model/".length());
			if (!ModelClasses.isKnown(className) && store_.all(className).isEmpty()) {
				throw new Failure(404, "Unknown class: " + className);
			}
			Map<String, String> filters = new LinkedHashMap<String, String>(params);
			for (String p : new String[] { "fetchSize", "position", "depth", "feed" }) {
				filters.remove(p);
			}
			sendObjects(ex, params, MqlQuery.of(className, filters).run(store_), null, "ModelObject", 1, true);
		} else if (path.equals("/rest/discovery/profiles") || path.equals("/rest/discovery/scopes")) {
			allow(method, "GET");
			String className = path.endsWith("profiles") ? "DiscoveryProfile" : "Scope";
			sendObjects(ex, params, store_.all(className), null, null, Integer.MAX_VALUE, false);
		} else if (path.startsWith("/rest/discovery/profile/") || path.startsWith("/rest/discovery/scope/")) {
			allow(method, "GET");
			boolean profile = path.startsWith("/rest/discovery/profile/");
			String name = path.substring(path.indexOf('/', "/rest/discovery/".length()) + 1);
			List<StoredObject> named = new ArrayList<StoredObject>();
			for (StoredObject o : store_.all(profile ? "DiscoveryProfile" : "Scope")) {
				if (name.equals(o.get("name"))) {
					named.add(o);
				}
			}
			if (named.isEmpty()) {
				throw new Failure(404, (profile ? "Profile" : "Scope") + " not found: " + name);
			}
			sendObjects(ex, params, named.subList(0, 1), null, null, Integer.MAX_VALUE, false);
		} else if (path.equals("/rest/discovery/status")) {
			allow(method, "GET");
			send(ex, 200, XML, "<status>" + getDiscoveryStatus() + "</status>\n");
		} else if (path.equals("/GetTaddmVersion/getVersion/taddmversion")) {
			allow(method, "GET");
			send(ex, 200, TEXT, "<HTML><BODY>" + VERSION + "</BODY></HTML>\n");
		} else {
			throw new Failure(404, "Not found: " + path);
		}
	}

	/** Answers a list of objects, paged, in the feed the request asks for. */
	private void sendObjects(HttpExchange ex, Map<String, String> params, List<StoredObject> all, List<String> select,
			String element, int defaultDepth, boolean complete) throws IOException {
		int position = Math.max(1, intParam(params, "position", 1));
		int fetchSize = Math.max(0, intParam(params, "fetchSize", Integer.MAX_VALUE));
		int depth = intParam(params, "depth", defaultDepth);
		int from = (int) Math.min(all.size(), position - 1L);
		int to = (int) Math.min(all.size(), (long) from + fetchSize);
		List<StoredObject> page = all.subList(from, to);
		if (complete) {
			ex.getResponseHeaders().set("Pragma", "TADDMQueryComplete=\"" + (to >= all.size()) + "\"");
		}
		String feed = params.getOrDefault("feed", "xml");
		if ("json".equals(feed)) {
			send(ex, 200, JSON, ResultsWriter.json(store_, page, select, depth) + "\n");
		} else if ("xml".equals(feed)) {
			send(ex, 200, XML, ResultsWriter.xml(store_, page, element, select, depth));
		} else {
			throw new IllegalArgumentException("Unknown feed: " + feed);
		}
	}

	/** Refuses a query of a class that neither the server knows nor any stored object has. */
	private void checkClass(String className) {
		if (!ModelClasses.isKnown(className) && store_.all(className).isEmpty()) {
			throw new IllegalArgumentException("Unknown class: " + className);
		}
	}

	private static void allow(String method, String allowed) throws Failure {
		if (!allowed.equals(method)) {
			throw new Failure(405, "Method not allowed: " + method);
		}
	}

	private static int intParam(Map<String, String> params, String name, int defaultValue) {
		String v = params.get(name);
		if (v == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Not a number: " + name + "=" + v);
		}
	}

	private static Map<String, String> params(String rawQuery) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (rawQuery != null) {
			for (String nv : rawQuery.split("&")) {
				if (!nv.isEmpty()) {
					int eq = nv.indexOf('=');
					String name = URLDecoder.decode(eq < 0 ? nv : nv.substring(0, eq), StandardCharsets.UTF_8);
					String value = eq < 0 ? "" : URLDecoder.decode(nv.substring(eq + 1), StandardCharsets.UTF_8);
					map.put(name, value);
				}
			}
		}
		return map;
	}

	private static void send(HttpExchange ex, int code, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
