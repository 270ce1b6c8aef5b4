// Part of the plain stand-ins of the discovery server's command-line tools (stubs/dist): a client of the
// server stand-in's REST API (HTTP Basic, on 127.0.0.1).
package stubs.dist;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Talks to the server stand-in as one user. The server's port is {@code server.port} of
 * {@code etc/standin-server.properties} in the server's installation directory.
 */
final class ServerClient {

	/** A request the server refused: its HTTP status and text. */
	static final class Refused extends IOException {
		private static final long serialVersionUID = 1L;
		final int code;

		Refused(int code, String text) {
			super("HTTP " + code + ": " + text.trim());
			this.code = code;
		}
	}

	private final int port_;
	private final String auth_;

	ServerClient(File home, String user, String password) throws IOException {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(new File(home, "etc/standin-server.properties"))) {
			p.load(in);
		}
		port_ = Integer.parseInt(p.getProperty("server.port").trim());
		auth_ = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	/** GET; the body. */
	String get(String path, String query) throws IOException {
		return call("GET", path, query, null);
	}

	/** PUT of a results document to /rest/model/ModelObject; the answer. */
	String put(String results) throws IOException {
		return call("PUT", "/rest/model/ModelObject", null, results);
	}

	/** DELETE of the object with the guid. */
	void delete(String guid) throws IOException {
		call("DELETE", "/rest/model/ModelObject/" + guid, null, null);
	}

	/** Writes the objects of the class (with what they hold, to the depth) to the file; returns their count. */
	int export(String className, int depth, File file) throws IOException {
		String results = get("/rest/model/" + className, "depth=" + depth + "&feed=xml");
		Files.write(file.toPath(), results.getBytes(StandardCharsets.UTF_8));
		return objects(results).size();
	}

	/** Stores the objects of the results document in the file (under their guids); returns their count. */
	int load(File file) throws IOException {
		String results = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		int count = objects(results).size();
		put(results);
		return count;
	}

	private String call(String method, String path, String query, String body) throws IOException {
		HttpURLConnection c;
		try {
			c = (HttpURLConnection) new URI("http", null, "127.0.0.1", port_, path, query, null).toURL().openConnection();
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
		c.setRequestMethod(method);
		c.setRequestProperty("Authorization", auth_);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int code = c.getResponseCode();
		InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
		String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		if (code >= 300) {
			throw new Refused(code, text);
		}
		return text;
	}

	/** The object elements of a results document. */
	static List<Element> objects(String results) throws IOException {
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

	/** The text of an object element's attribute element; null if it has none. */
	static String attribute(Element object, String name) {
		for (Node n = object.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name)) {
				return n.getTextContent().trim();
			}
		}
		return null;
	}

	/** Text escaped for XML. */
	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** A results document holding the given object elements. */
	static String results(String objects) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<results xmlns=\"urn:www-collation-com:1.0\""
				+ " xmlns:coll=\"urn:www-collation-com:1.0\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n"
				+ objects + "</results>\n";
	}
}
