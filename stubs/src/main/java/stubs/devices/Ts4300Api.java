// Stand-in for the REST API of a TS4300 tape library (https port 3031), served by DeviceServer.
package stubs.devices;

import java.io.IOException;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/** POST /rest/login (form fields username, password): a bearer token for ts4300.user with ts4300.password. */
class Ts4300Api implements HttpHandler {

	private static final String JSON = "application/json";

	private final DeviceServer server_;

	Ts4300Api(DeviceServer server) {
		server_ = server;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		if (!ex.getRequestURI().getPath().equals("/rest/login") || !ex.getRequestMethod().equals("POST")) {
			DeviceServer.respond(ex, 404, JSON, "{\"message\": \"Not found.\"}\n");
			return;
		}
		Map<String, String> f = DeviceServer.form(DeviceServer.body(ex));
		if (server_.accepts("ts4300", f.get("username"), f.get("password"))) {
			DeviceServer.respond(ex, 200, JSON, "{\"token\": \"" + DeviceServer.newId()
					+ "\", \"token_type\": \"Bearer\", \"feature_id\": [], \"message\": \"Success.\"}\n");
		} else {
			DeviceServer.respond(ex, 401, JSON, "{\"message\": \"Invalid user name or password.\"}\n");
		}
	}
}
