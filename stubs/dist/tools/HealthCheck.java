// Plain stand-in for the discovery server's health check, bin/healthcheck.jy: that script runs in a JVM,
// and so does this one (bin/healthcheck.jy starts it with its own path as the first argument; built and
// installed by stubs/dist/install-tools.sh). Each module looks at the objects of its model classes in the
// server stand-in (REST, as the given user) and reports their number and age; some also report the
// server's discovery state and version.
package stubs.tools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Usage: {@code healthcheck.jy -u <user> -p <password> [<module> | -g <group>]} (no module or group: all
 * modules), {@code healthcheck.jy --list} or {@code healthcheck.jy --info}. Exit code 0 when the modules
 * ran, 1 when the server refused or could not be reached, 2 for a wrong use or an unknown module or group.
 */
public final class HealthCheck {

	/** A check: its name, group, what it checks, its model classes and rule. */
	private static final class Module {
		final String name;
		final String group;
		final String description;
		final String[] classes;
		/** Objects not modified for more than this many days make a warning; 0 for no such rule. */
		final int maxAgeDays;
		/** Whether it also reports the server's discovery state and version. */
		final boolean server;
		/** Whether having no objects of its classes makes a warning. */
		final boolean needsObjects;
		/** An attribute whose value two objects of a class should not share; null for no such rule. */
		final String unique;

		Module(String name, String group, String description, String classes, int maxAgeDays, boolean server,
				boolean needsObjects, String unique) {
			this.name = name;
			this.group = group;
			this.description = description;
			this.classes = classes.isEmpty() ? new String[0] : classes.split(",");
			this.maxAgeDays = maxAgeDays;
			this.server = server;
			this.needsObjects = needsObjects;
			this.unique = unique;
		}
	}

	private static final List<Module> MODULES = Arrays.asList(
			new Module("checkBestPractices", "config", "Scope sets, access entries and profiles are defined", "Scope,AccessEntry,DiscoveryProfile", 0, false, true, null),
			new Module("checkDiscFailures", "discovery", "Discovery runs kept by the server", "DiscoveryRun", 0, false, false, null),
			new Module("checkDBPerformance", "db", "Objects stored in the database", "ModelObject", 0, false, false, null),
			new Module("checkTaddmStatus", "status", "Discovery state and version of the server", "", 0, true, false, null),
			new Module("checkObjectsBySensor", "discovery", "Objects that discovery creates", "ComputerSystem,OperatingSystem,AppServer,DatabaseServer", 0, false, false, null),
			new Module("checkDBIndexes", "db", "Objects stored in the database", "ModelObject", 0, false, false, null),
			new Module("checkTaddmScopes", "discovery", "Scope sets and their elements are defined", "Scope,ScopeElement", 0, false, true, null),
			new Module("checkTADDMDuplicates", "data", "Computer systems that share a name", "ComputerSystem", 0, false, false, "name"),
			new Module("checkTADDMInfo", "status", "Version and discovery state of the server", "", 0, true, false, null),
			new Module("checkTaddmMSS", "status", "Discovery state of the server", "", 0, true, false, null),
			new Module("getPersobjTableInfo", "db", "Objects stored in the database", "ModelObject", 0, false, false, null),
			new Module("checkTaddmPerformance", "performance", "Discovery runs kept by the server", "DiscoveryRun", 0, false, false, null),
			new Module("checkDiscIPFailures", "discovery", "IP addresses found by discovery", "IpAddress", 0, false, false, null),
			new Module("checkTaddmDNS", "data", "IP addresses and interfaces that share a name", "IpAddress,IpInterface", 0, false, false, "name"),
			new Module("checkTaddmOS", "data", "Operating systems found by discovery", "OperatingSystem", 0, false, false, null),
			new Module("checkCompsysAging", "data", "Computer systems not seen for more than 30 days", "ComputerSystem", 30, false, false, null),
			new Module("checkOrphanedIP", "data", "IP addresses and interfaces", "IpAddress,IpInterface", 0, false, false, null),
			new Module("checkDiscThisWeek", "discovery", "Computer systems not seen in the last 7 days", "ComputerSystem", 7, false, false, null),
			new Module("getCompsysTableInfo", "db", "Computer systems stored in the database", "ComputerSystem", 0, false, false, null),
			new Module("checkOverallTaddmStatus", "status", "Discovery state of the server and the runs it keeps", "DiscoveryRun", 0, true, false, null),
			new Module("checkTaddmMode", "status", "Discovery state of the server", "", 0, true, false, null),
			new Module("checkStreamingMode", "status", "Discovery state of the server", "", 0, true, false, null),
			new Module("checkDBInfo", "db", "Objects stored in the database", "ModelObject", 0, false, false, null),
			new Module("checkDBTuning", "db", "Objects stored in the database", "ModelObject", 0, false, false, null),
			new Module("checkTaddmActivity", "status", "Discovery state and the last changes of the objects", "ModelObject", 0, true, false, null),
			new Module("checkOverallTaddmPerformance", "performance", "Discovery runs and computer systems", "DiscoveryRun,ComputerSystem", 0, false, false, null),
			new Module("checkDBStats", "db", "Objects stored in the database", "ModelObject", 0, false, false, null));

	private static final long DAY = 24L * 60 * 60 * 1000;

	private final int port_;
	private final String auth_;

	private HealthCheck(int port, String user, String password) {
		port_ = port;
		auth_ = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	public static void main(String[] args) throws IOException {
		// args[0] is the script the JVM runs (bin/healthcheck.jy); the server's home is above its bin/
		File home = new File(args[0]).getAbsoluteFile().getParentFile().getParentFile();
		System.exit(run(home, Arrays.copyOfRange(args, 1, args.length)));
	}

	private static int usage() {
		System.out.println("Usage: healthcheck.jy -u <user> -p <password> [<module> | -g <group>]");
		System.out.println("       healthcheck.jy --list | --info");
		return 2;
	}

	private static int run(File home, String[] args) throws IOException {
		String user = null;
		String password = null;
		String group = null;
		String module = null;
		for (int i = 0; i < args.length; i++) {
			String a = args[i];
			if (a.equals("--list") && args.length == 1) {
				for (Module mod : MODULES) {
					System.out.printf("%-30s %-12s %s%n", mod.name, mod.group, mod.description);
				}
				return 0;
			} else if (a.equals("--info") && args.length == 1) {
				usage();
				System.out.println("Runs the health check modules against the discovery server at 127.0.0.1:"
						+ port(home) + " and reports, for each, the objects of the classes it looks at.");
				System.out.println("Without a module or group every module runs. Groups: " + groups());
				return 0;
			} else if ((a.equals("-u") || a.equals("-p") || a.equals("-g")) && i + 1 < args.length) {
				String v = args[++i];
				if (a.equals("-u")) {
					user = v;
				} else if (a.equals("-p")) {
					password = v;
				} else {
					group = v;
				}
			} else if (!a.startsWith("-") && module == null) {
				module = a;
			} else {
				return usage();
			}
		}
		if (user == null || password == null || (module != null && group != null)) {
			return usage();
		}
		List<Module> selected = new ArrayList<Module>();
		for (Module m : MODULES) {
			if ((module == null || m.name.equals(module)) && (group == null || m.group.equals(group))) {
				selected.add(m);
			}
		}
		if (selected.isEmpty()) {
			System.out.println(module != null ? "Unknown module: " + module + " (healthcheck.jy --list lists the modules)"
					: "Unknown group: " + group + " (groups: " + groups() + ")");
			return 2;
		}
		HealthCheck check = new HealthCheck(port(home), user, password);
		int warnings = 0;
		try {
			for (Module m : selected) {
				warnings += check.run(m) ? 0 : 1;
			}
		} catch (IOException e) {
			System.out.println("The health check could not query the discovery server: " + e.getMessage());
			return 1;
		}
		System.out.println(selected.size() + " module(s) run: " + (selected.size() - warnings) + " OK, " + warnings
				+ " WARNING");
		return 0;
	}

	private static String groups() {
		Set<String> groups = new LinkedHashSet<String>();
		for (Module m : MODULES) {
			groups.add(m.group);
		}
		return String.join(", ", groups);
	}

	private static int port(File home) throws IOException {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(new File(home, "etc/standin-tools.properties"))) {
			p.load(in);
		}
		return Integer.parseInt(p.getProperty("server.port").trim());
	}

	/** Runs one module and prints its results; returns false when it ends with a warning. */
	private boolean run(Module m) throws IOException {
		System.out.println("=== " + m.name + " (" + m.group + "): " + m.description);
		List<String> warnings = new ArrayList<String>();
		long now = System.currentTimeMillis();
		SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if (m.server) {
			String status = get("/rest/discovery/status", null).replace("<status>", "").replace("</status>", "").trim();
			String version = get("/GetTaddmVersion/getVersion/taddmversion", null).replace("<HTML><BODY>", "")
					.replace("</BODY></HTML>", "").trim();
			System.out.println("  server version " + version + ", discovery " + status);
			if (status.equals("Aborted")) {
				warnings.add("the last discovery was aborted");
			}
		}
		int total = 0;
		for (String cls : m.classes) {
			List<Element> objects = objects(get("/rest/model/MQLQuery", "query=select * from " + cls + "&feed=xml"));
			total += objects.size();
			long oldest = Long.MAX_VALUE;
			long newest = 0;
			int aged = 0;
			Map<String, Integer> values = new LinkedHashMap<String, Integer>();
			for (Element o : objects) {
				long modified = Long.parseLong(o.getAttribute("lastModified").isEmpty() ? "0" : o.getAttribute("lastModified"));
				oldest = Math.min(oldest, modified);
				newest = Math.max(newest, modified);
				if (m.maxAgeDays > 0 && now - modified > m.maxAgeDays * DAY) {
					aged++;
				}
				String v = m.unique == null ? null : attribute(o, m.unique);
				if (v != null) {
					values.merge(v, 1, Integer::sum);
				}
			}
			System.out.println("  " + cls + ": " + objects.size() + " object(s)" + (objects.isEmpty() ? ""
					: ", last changed " + date.format(new Date(newest)) + ", oldest change " + date.format(new Date(oldest))));
			if (aged > 0) {
				warnings.add(aged + " " + cls + " object(s) not changed for more than " + m.maxAgeDays + " days");
			}
			for (Map.Entry<String, Integer> v : values.entrySet()) {
				if (v.getValue() > 1) {
					warnings.add(v.getValue() + " " + cls + " objects share the " + m.unique + " \"" + v.getKey() + "\"");
				}
			}
		}
		if (m.needsObjects && total == 0) {
			warnings.add("none of " + String.join(", ", m.classes) + " is defined");
		}
		for (String w : warnings) {
			System.out.println("  WARNING: " + w);
		}
		System.out.println(m.name + ": " + (warnings.isEmpty() ? "OK" : "WARNING"));
		return warnings.isEmpty();
	}

	/** GET from the server; the body. A refusal or failure is an IOException that says why. */
	private String get(String path, String query) throws IOException {
		HttpURLConnection c;
		try {
			c = (HttpURLConnection) new URI("http", null, "127.0.0.1", port_, path, query, null).toURL().openConnection();
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
		c.setRequestProperty("Authorization", auth_);
		c.setConnectTimeout(10000);
		c.setReadTimeout(120000);
		int code;
		try {
			code = c.getResponseCode();
		} catch (IOException e) {
			throw new IOException("127.0.0.1:" + port_ + ": " + e.getMessage(), e);
		}
		InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
		String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		if (code >= 300) {
			throw new IOException("HTTP " + code + ": " + text.trim());
		}
		return text;
	}

	/** The object elements of a results document. */
	private static List<Element> objects(String results) throws IOException {
		List<Element> list = new ArrayList<Element>();
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(results.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
			for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					list.add((Element) n);
				}
			}
		} catch (Exception e) {
			throw new IOException("Not a results document: " + e.getMessage(), e);
		}
		return list;
	}

	/** The text of an object's attribute element; null if it has none. */
	private static String attribute(Element object, String name) {
		for (Node n = object.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name)) {
				return n.getTextContent().trim();
			}
		}
		return null;
	}
}
