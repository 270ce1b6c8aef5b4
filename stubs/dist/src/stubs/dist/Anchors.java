// Plain stand-in for the plug-in's support jar (stubs/dist), the anchors utility: lists, adds, changes,
// deletes and plays back the anchors and gateways that the discovery server stand-in keeps.
package stubs.dist;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;

/**
 * {@code java -jar support.jar -u USER -p PASSWORD -i INSTALL_DIR OPERATION...} runs the operations in
 * order on the server whose installation directory is INSTALL_DIR, and stops at the first that fails:
 * <ul>
 * <li>{@code -La}, {@code -Lg}: print each anchor ({@code anchor: [ADDRESS]} or {@code anchor: [ADDRESS, SCOPESET]},
 * the root server first) or gateway ({@code gateway: [...]});</li>
 * <li>{@code -Ga ADDRESS}, {@code -Gg ADDRESS}: print that anchor or gateway;</li>
 * <li>{@code -Gap}: print {@code anchorport: PORT}; {@code -Sap PORT} sets it;</li>
 * <li>{@code -Aa}, {@code -Ag ADDRESS [SCOPESET]}: add one; {@code -Ua}, {@code -Ug ADDRESS [SCOPESET]}: set its
 * scope set restriction (none when not given); {@code -Da}, {@code -Dg ADDRESS}: delete it;</li>
 * <li>{@code -Ca}, {@code -Cg}: delete all anchors (the root server keeps no restriction) or gateways.</li>
 * </ul>
 * The root server ("root server") is always an anchor and cannot be deleted. The server keeps each anchor,
 * gateway and the anchor port as a model object. Exit code 0 on success; 1 on a bad command line or any other
 * failure, 2 when the anchor or gateway is not there, 3 when it is there already, 4 when the scope set is
 * not known (message on standard error).
 */
public final class Anchors {

	private static final String PACKAGE = "com.collation.platform.model.discovery.anchor.";
	private static final String ANCHOR = PACKAGE + "Anchor";
	private static final String GATEWAY = PACKAGE + "Gateway";
	private static final String PORT = PACKAGE + "AnchorPort";
	private static final String ROOT_SERVER = "root server";
	private static final String DEFAULT_PORT = "8497";

	/** A failed operation and its exit code. */
	private static final class Failure extends Exception {
		private static final long serialVersionUID = 1L;
		final int rc;

		Failure(int rc, String message) {
			super(message);
			this.rc = rc;
		}
	}

	private final ServerClient server_;

	private Anchors(ServerClient server) {
		server_ = server;
	}

	public static void main(String[] args) {
		System.exit(run(args));
	}

	static int run(String[] args) {
		List<String> arguments = new ArrayList<String>(Arrays.asList(args));
		String user = option(arguments, "-u");
		String password = option(arguments, "-p");
		String home = option(arguments, "-i");
		if (user == null || password == null || home == null || arguments.isEmpty()) {
			System.err.println("usage: java -jar support.jar -u USER -p PASSWORD -i INSTALL_DIR OPERATION...");
			return 1;
		}
		try {
			Anchors tool = new Anchors(new ServerClient(new File(home), user, password));
			while (!arguments.isEmpty()) {
				tool.operation(arguments);
			}
			return 0;
		} catch (Failure e) {
			System.err.println(e.getMessage());
			return e.rc;
		} catch (Exception e) {
			System.err.println("anchors: " + e.getMessage());
			return 1;
		}
	}

	/** Takes an option and its value out of the arguments; null if it is not there. */
	private static String option(List<String> arguments, String name) {
		int i = arguments.indexOf(name);
		if (i < 0 || i + 1 >= arguments.size()) {
			return null;
		}
		arguments.remove(i);
		return arguments.remove(i);
	}

	/** Runs the operation at the head of the arguments, taking it and its values out. */
	private void operation(List<String> arguments) throws Failure, IOException {
		String op = arguments.remove(0);
		boolean gateway = op.endsWith("g");
		String className = gateway ? GATEWAY : ANCHOR;
		String kind = gateway ? "Gateway" : "Anchor";
		switch (op) {
		case "-La":
		case "-Lg":
			for (Element e : list(className)) {
				System.out.println(line(gateway, ServerClient.attribute(e, "ipAddress"), ServerClient.attribute(e, "scopeSet")));
			}
			break;
		case "-Ga":
		case "-Gg": {
			String address = value(arguments, op);
			Element e = find(className, address);
			if (e == null) {
				throw new Failure(2, kind + " not found: " + address);
			}
			System.out.println(line(gateway, address, ServerClient.attribute(e, "scopeSet")));
			break;
		}
		case "-Gap": {
			List<Element> port = list(PORT);
			System.out.println("anchorport: " + (port.isEmpty() ? DEFAULT_PORT : ServerClient.attribute(port.get(0), "port")));
			break;
		}
		case "-Sap": {
			String port = value(arguments, op);
			if (!port.matches("\\d{1,5}")) {
				throw new Failure(1, "Not a port: " + port);
			}
			List<Element> stored = list(PORT);
			store(PORT, stored.isEmpty() ? null : stored.get(0).getAttribute("guid"), "<port>" + port + "</port>");
			break;
		}
		case "-Aa":
		case "-Ag":
		case "-Ua":
		case "-Ug": {
			String address = value(arguments, op);
			String scopeSet = arguments.isEmpty() || arguments.get(0).startsWith("-") ? null : arguments.remove(0);
			Element e = find(className, address);
			boolean add = op.startsWith("-A");
			if (add && e != null) {
				throw new Failure(3, kind + " exists: " + address);
			}
			if (!add && e == null && !(ROOT_SERVER.equals(address) && !gateway)) {
				throw new Failure(2, kind + " not found: " + address);
			}
			if (scopeSet != null) {
				checkScopeSet(scopeSet);
			}
			String guid = e == null || e.getAttribute("guid").isEmpty() ? null : e.getAttribute("guid");
			store(className, guid, "<ipAddress>" + ServerClient.escape(address) + "</ipAddress><scopeSet>"
					+ (scopeSet == null ? "" : ServerClient.escape(scopeSet)) + "</scopeSet>");
			break;
		}
		case "-Da":
		case "-Dg": {
			String address = value(arguments, op);
			if (ROOT_SERVER.equals(address) && !gateway) {
				throw new Failure(1, "The root server cannot be deleted");
			}
			Element e = find(className, address);
			if (e == null) {
				throw new Failure(2, kind + " not found: " + address);
			}
			server_.delete(e.getAttribute("guid"));
			break;
		}
		case "-Ca":
		case "-Cg":
			for (Element e : stored(className)) {
				server_.delete(e.getAttribute("guid"));
			}
			break;
		default:
			throw new Failure(1, "Unknown operation: " + op);
		}
	}

	private static String value(List<String> arguments, String op) throws Failure {
		if (arguments.isEmpty()) {
			throw new Failure(1, op + " needs a value");
		}
		return arguments.remove(0);
	}

	private static String line(boolean gateway, String address, String scopeSet) {
		return (gateway ? "gateway: [" : "anchor: [") + address + (scopeSet == null || scopeSet.isEmpty() ? "" : ", " + scopeSet) + "]";
	}

	/** The stored objects of the class; none when the server knows no such object. */
	private List<Element> stored(String className) throws IOException {
		try {
			return ServerClient.objects(server_.get("/rest/model/" + className, "feed=xml"));
		} catch (ServerClient.Refused e) {
			if (e.code == 404) {
				return new ArrayList<Element>();
			}
			throw e;
		}
	}

	/** The anchors (the root server first, stored or not) or gateways. */
	private List<Element> list(String className) throws IOException {
		List<Element> list = stored(className);
		if (ANCHOR.equals(className)) {
			Element root = null;
			for (Element e : list) {
				if (ROOT_SERVER.equals(ServerClient.attribute(e, "ipAddress"))) {
					root = e;
				}
			}
			if (root == null) {
				root = ServerClient.objects(ServerClient.results("<Anchor><ipAddress>" + ROOT_SERVER + "</ipAddress></Anchor>")).get(0);
			} else {
				list.remove(root);
			}
			list.add(0, root);
		}
		return list;
	}

	private Element find(String className, String address) throws IOException {
		for (Element e : list(className)) {
			if (address.equals(ServerClient.attribute(e, "ipAddress"))) {
				return e;
			}
		}
		return null;
	}

	private void checkScopeSet(String name) throws Failure, IOException {
		try {
			server_.get("/rest/discovery/scope/" + name, null);
		} catch (ServerClient.Refused e) {
			if (e.code == 404) {
				throw new Failure(4, "Scope set not found: " + name);
			}
			throw e;
		}
	}

	/** Creates (guid null) or updates an object of the class with the given attribute elements. */
	private void store(String className, String guid, String attributes) throws IOException {
		server_.put(ServerClient.results("<ModelObject" + (guid == null ? "" : " guid=\"" + guid + "\"") + " xsi:type=\"coll:"
				+ className + "\">" + attributes + "</ModelObject>\n"));
	}
}
