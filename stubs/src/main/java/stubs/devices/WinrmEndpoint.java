// Stand-in for the WinRM (WS-Management over https, port 5986) endpoint of a Windows host, served by
// DeviceServer.
package stubs.devices;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/** POST /wsman with HTTP Basic authentication of winrm.user and winrm.password: answers Identify. */
class WinrmEndpoint implements HttpHandler {

	private static final String SOAP = "application/soap+xml;charset=UTF-8";

	private final DeviceServer server_;

	WinrmEndpoint(DeviceServer server) {
		server_ = server;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		if (!ex.getRequestURI().getPath().equals("/wsman") || !ex.getRequestMethod().equals("POST")) {
			DeviceServer.respond(ex, 404, "text/plain", "");
			return;
		}
		String request = DeviceServer.body(ex);
		if (!basicAuthenticated(ex.getRequestHeaders().getFirst("Authorization"))) {
			ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"WSMAN\"");
			DeviceServer.respond(ex, 401, "text/plain", "");
			return;
		}
		if (!request.contains("Identify")) {
			DeviceServer.respond(ex, 400, "text/plain", "Only Identify is served.\n");
			return;
		}
		DeviceServer.respond(ex, 200, SOAP, "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" "
				+ "xmlns:wsmid=\"http://schemas.dmtf.org/wbem/wsman/identity/1/wsmanidentity.xsd\"><s:Header/><s:Body>"
				+ "<wsmid:IdentifyResponse>"
				+ "<wsmid:ProtocolVersion>http://schemas.dmtf.org/wbem/wsman/1/wsman.xsd</wsmid:ProtocolVersion>"
				+ "<wsmid:ProductVendor>Microsoft Corporation</wsmid:ProductVendor>"
				+ "<wsmid:ProductVersion>OS: 10.0.17763 SP: 0.0 Stack: 3.0</wsmid:ProductVersion>"
				+ "</wsmid:IdentifyResponse></s:Body></s:Envelope>\n");
	}

	private boolean basicAuthenticated(String authorization) throws IOException {
		if (authorization == null || !authorization.startsWith("Basic ")) {
			return false;
		}
		String credential;
		try {
			credential = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return false;
		}
		int colon = credential.indexOf(':');
		return colon > 0 && server_.accepts("winrm", credential.substring(0, colon), credential.substring(colon + 1));
	}
}
