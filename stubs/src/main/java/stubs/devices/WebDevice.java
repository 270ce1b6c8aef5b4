// Stand-in for the web interfaces of the devices the credential tests recognize by their pages (tape
// libraries TS3100/TS3200, TS3310, TS3500, TS4500, TS7700, a Palo Alto firewall, a VMware ESXi host),
// served by DeviceServer on http port 80 and https port 443.
package stubs.devices;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * The web pages of the device named by the setting web.device (ts3100, ts3200, ts3310, ts3500, ts4500,
 * paloalto, ts7700, vmware; anything else serves a page of no known device). Where the device logs in
 * over the web (TS3100/TS3200, Palo Alto, TS7700, ESXi) it accepts only its kind's user and password; the
 * TS3310, TS3500 and TS4500 log in through their CLIs.
 */
class WebDevice implements HttpHandler {

	private static final String HTML = "text/html; charset=UTF-8";

	private static final String XML = "text/xml; charset=UTF-8";

	private final DeviceServer server_;

	/** Login page tokens of the TS3100/TS3200 ("token/number"), true once a login with them succeeded. */
	private final Map<String, Boolean> loginTokens_ = new ConcurrentHashMap<String, Boolean>();

	private int tokenNumber_;

	WebDevice(DeviceServer server) {
		server_ = server;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String device = server_.settings().getProperty("web.device", "none").trim();
		String path = ex.getRequestURI().getPath();
		boolean done;
		switch (device) {
		case "ts3100":
		case "ts3200":
			done = ts3100(ex, path, device.toUpperCase());
			break;
		case "ts3310":
			done = ts3310(ex, path);
			break;
		case "ts3500":
			done = ts3500(ex, path);
			break;
		case "ts4500":
			done = ts4500(ex, path);
			break;
		case "paloalto":
			done = paloAlto(ex, path);
			break;
		case "ts7700":
			done = ts7700(ex, path);
			break;
		case "vmware":
			done = vmware(ex, path);
			break;
		default:
			done = path.equals("/") && page(ex, "<html>\n<head><title>Welcome</title></head>\n"
					+ "<body>A web server of no known device.</body>\n</html>\n");
		}
		if (!done) {
			DeviceServer.respond(ex, 404, HTML, "<html><body>Not found: " + path + "</body></html>\n");
		}
	}

	private static boolean page(HttpExchange ex, String html) throws IOException {
		DeviceServer.respond(ex, 200, HTML, html);
		return true;
	}

	private static boolean isPost(HttpExchange ex) {
		return ex.getRequestMethod().equals("POST");
	}

	/** TS3100/TS3200: a login page with one user name and login tokens; the session is a cookie. */
	private boolean ts3100(HttpExchange ex, String path, String model) throws IOException {
		switch (path) {
		case "/":
			return page(ex, "<html>\n<head><script>window.location='login.ssi';</script></head>\n<body></body>\n</html>\n");
		case "/login.ssi": {
			String token = DeviceServer.newId();
			String number;
			synchronized (this) {
				number = Integer.toString(++tokenNumber_);
			}
			loginTokens_.put(token + "/" + number, Boolean.FALSE);
			return page(ex, "<html>\n<head><title>IBM " + model + " Tape Library</title></head>\n<body>\n"
					+ "<FORM action=\"RMULogin\" method=\"POST\">\n"
					+ "<INPUT type=\"hidden\" name=\"CSRFToken\" value=\"" + token + "\">\n"
					+ "<INPUT type=\"hidden\" name=\"CSRFTokenNo\" value=\"" + number + "\">\n"
					+ "<SELECT name=\"user_level\">\n"
					+ "<OPTION value=\"1\">" + server_.settings().getProperty("ts3100.user") + "</OPTION>\n"
					+ "</SELECT>\n"
					+ "<INPUT type=\"password\" name=\"password\">\n"
					+ "<INPUT type=\"submit\" name=\"login\" value=\"Log in\">\n"
					+ "</FORM>\n</body>\n</html>\n");
		}
		case "/RMULogin": {
			if (!isPost(ex)) {
				return false;
			}
			Map<String, String> f = DeviceServer.form(DeviceServer.body(ex));
			String key = f.get("CSRFToken") + "/" + f.get("CSRFTokenNo");
			String user = "1".equals(f.get("user_level")) ? server_.settings().getProperty("ts3100.user") : null;
			if (loginTokens_.containsKey(key) && server_.accepts("ts3100", user, f.get("password"))) {
				loginTokens_.put(key, Boolean.TRUE);
				return page(ex, "<html><body>Logging in...</body></html>\n");
			}
			loginTokens_.remove(key);
			DeviceServer.respond(ex, 403, HTML, "<html><body>Login failed.</body></html>\n");
			return true;
		}
		case "/loginlevel3.ssi": {
			Map<String, String> q = DeviceServer.form(ex.getRequestURI().getRawQuery());
			String key = q.get("CSRFToken") + "/" + q.get("CSRFTokenNo");
			if (!Boolean.TRUE.equals(loginTokens_.remove(key))) {
				DeviceServer.respond(ex, 403, HTML, "<html><body>Not logged in.</body></html>\n");
				return true;
			}
			String session = DeviceServer.newId();
			ex.getResponseHeaders().add("Set-Cookie", "RMU_SESSIONNO=" + session);
			return page(ex, "<html><body>Logged in.</body></html>\n");
		}
		case "/LogOut.ssi":
			return page(ex, "<html><body>Logged out.</body></html>\n");
		default:
			return false;
		}
	}

	/** TS3310: its login page; logins go through TS3310CLI.jar. */
	private boolean ts3310(HttpExchange ex, String path) throws IOException {
		switch (path) {
		case "/":
			return page(ex, "<html>\n<head><meta http-equiv=\"refresh\" content=\"0; url=main_login.htm\"></head>\n</html>\n");
		case "/main_login.htm":
			return page(ex, "<html>\n<head><title>IBM TS3310 Tape Library</title></head>\n<body>\n"
					+ "<img src=\"images/ibm-prodname.png\" alt=\"IBM Total Storage\" title=\"IBM Total Storage\">\n"
					+ "<form action=\"login\" method=\"POST\">User <input name=\"user\"> Password "
					+ "<input type=\"password\" name=\"password\"></form>\n</body>\n</html>\n");
		default:
			return false;
		}
	}

	/** TS3500: its specialist's start page; logins go through TS3500CLI.jar. */
	private boolean ts3500(HttpExchange ex, String path) throws IOException {
		switch (path) {
		case "/":
			return page(ex, "<html>\n<head><title>IBM TS3500 Tape Library Specialist</title></head>\n"
					+ "<frameset><frame src=\"whtm_index.htm\"></frameset>\n</html>\n");
		case "/whtm_index.htm":
			return page(ex, "<html>\n<head><title>IBM TS3500 Tape Library Specialist</title></head>\n"
					+ "<body>Welcome to the IBM TS3500 Tape Library Specialist.</body>\n</html>\n");
		default:
			return false;
		}
	}

	/** TS4500: its management GUI page; logins go through TS4500CLI.jar. */
	private boolean ts4500(HttpExchange ex, String path) throws IOException {
		switch (path) {
		case "/":
			return page(ex, "<html>\n<head><meta http-equiv=\"refresh\" content=\"0; url=/web\"></head>\n</html>\n");
		case "/web":
			return page(ex, "<html>\n<head><title>IBM TS4500 Tape Library</title></head>\n"
					+ "<body>IBM TS4500 Tape Library management interface.</body>\n</html>\n");
		default:
			return false;
		}
	}

	/** Palo Alto: its login page and the XML API, whose keygen request logs in. */
	private boolean paloAlto(HttpExchange ex, String path) throws IOException {
		if (path.equals("/")) {
			return page(ex, "<html>\n<head><title>Palo Alto Networks - Login</title></head>\n"
					+ "<body>Palo Alto Networks firewall login</body>\n</html>\n");
		}
		if (!path.equals("/api/") && !path.equals("/api")) {
			return false;
		}
		Map<String, String> q = DeviceServer.form(ex.getRequestURI().getRawQuery());
		if (!"keygen".equals(q.get("type"))) {
			DeviceServer.respond(ex, 200, XML, "<response status=\"error\" code=\"400\"><result>"
					+ "<msg>Palo Alto Networks XML API: type keygen is the request served</msg></result></response>\n");
			return true;
		}
		Map<String, String> f = DeviceServer.form(isPost(ex) ? DeviceServer.body(ex) : ex.getRequestURI().getRawQuery());
		if (server_.accepts("paloalto", f.get("user"), f.get("password"))) {
			DeviceServer.respond(ex, 200, XML, "<response status = 'success'><result><key>" + DeviceServer.newId()
					+ "</key></result></response>\n");
		} else {
			DeviceServer.respond(ex, 403, XML, "<response status = 'error' code = '403'><result>"
					+ "<msg>Invalid Credential</msg></result></response>\n");
		}
		return true;
	}

	/** TS7700: node 1's login page; a login opens a session (cookie) and leads to the console. */
	private boolean ts7700(HttpExchange ex, String path) throws IOException {
		switch (path) {
		case "/":
			return page(ex, "<html>\n<head><script>top.location.href = \"/1/Login\";</script></head>\n</html>\n");
		case "/1/Login":
			return page(ex, "<html>\n<head><title>IBM TS7700 Management Interface</title></head>\n<body>\n"
					+ "<form action=\"/1/Authenticate\" method=\"POST\">IBM TS7700 <input name=\"j_username\"> "
					+ "<input type=\"password\" name=\"j_password\"></form>\n</body>\n</html>\n");
		case "/1/Authenticate": {
			if (!isPost(ex)) {
				return false;
			}
			Map<String, String> f = DeviceServer.form(DeviceServer.body(ex));
			if (server_.accepts("ts7700", f.get("j_username"), f.get("j_password"))) {
				String session = DeviceServer.newId();
				ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
				return page(ex, "<html>\n<head><script>top.location.href = \"/1/Console\";</script></head>\n</html>\n");
			}
			return page(ex, "<html>\n<body>CMMUI8301E The user name or password is not valid.</body>\n</html>\n");
		}
		case "/1/LogoutDirect":
			return page(ex, "<html><body>Logged out.</body></html>\n");
		default:
			return false;
		}
	}

	/** VMware ESXi: its host client page and the web services endpoint /sdk (Login, Logout). */
	private boolean vmware(HttpExchange ex, String path) throws IOException {
		if (path.equals("/")) {
			return page(ex, "<html>\n<head><title>VMware ESXi</title></head>\n"
					+ "<body ng-app=\"esxUiApp\">VMware ESXi host client</body>\n</html>\n");
		}
		if (!path.equals("/sdk") || !isPost(ex)) {
			return false;
		}
		String request = DeviceServer.body(ex);
		if (request.contains("<Login")) {
			if (server_.accepts("vmware", element(request, "userName"), element(request, "password"))) {
				String session = DeviceServer.newId();
				ex.getResponseHeaders().add("Set-Cookie", "vmware_soap_session=\"" + session + "\"; Path=/");
				soap(ex, 200, "<LoginResponse xmlns=\"urn:vim25\"><returnval><key>" + session + "</key><userName>"
						+ escape(element(request, "userName")) + "</userName></returnval></LoginResponse>");
			} else {
				soap(ex, 500, "<soapenv:Fault><faultcode>ServerFaultCode</faultcode><faultstring>Cannot complete login "
						+ "due to an incorrect user name or password.</faultstring><detail><InvalidLoginFault "
						+ "xmlns=\"urn:vim25\"/></detail></soapenv:Fault>");
			}
		} else if (request.contains("<Logout")) {
			soap(ex, 200, "<LogoutResponse xmlns=\"urn:vim25\"></LogoutResponse>");
		} else {
			soap(ex, 500, "<soapenv:Fault><faultcode>ServerFaultCode</faultcode><faultstring>Only Login and Logout "
					+ "are served.</faultstring></soapenv:Fault>");
		}
		return true;
	}

	private static void soap(HttpExchange ex, int code, String body) throws IOException {
		DeviceServer.respond(ex, code, XML, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>" + body
				+ "</soapenv:Body></soapenv:Envelope>\n");
	}

	/** The text of the first element of that name in the XML, unescaped, or null. */
	private static String element(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + "(?:\\s[^>]*)?>([^<]*)</" + name + ">").matcher(xml);
		if (!m.find()) {
			return null;
		}
		return m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
				.replace("&amp;", "&");
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
