// Stand-in for the part of the appliance that offers the IEsxiCredentialTest service: it tests a user
// and password against a VMware ESXi host by logging in to its web services endpoint (https /sdk).
package stubs.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import com.ibm.servicestation.credentials.IEsxiCredentialTest;

/** Logs in to https://ADDRESS/sdk (SessionManager Login) and out again. */
public class EsxiCredentialTest implements IEsxiCredentialTest {

	private static final int TIMEOUT = 30000;

	@Override
	public boolean verifyEsxiCredentials(String user, String password, String ipAddress, String tlsProtocol) {
		if (user == null || password == null || ipAddress == null) {
			return false;
		}
		try {
			SSLContext tls = SSLContext.getInstance(tlsProtocol != null ? tlsProtocol : "TLS");
			// a host's own certificate is self-signed: trust the one it shows
			tls.init(null, new TrustManager[] { new X509TrustManager() {
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}

				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}
			} }, null);
			HttpsURLConnection login = post(ipAddress, tls, null, "<Login xmlns=\"urn:vim25\">"
					+ "<_this type=\"SessionManager\">ha-sessionmgr</_this><userName>" + escape(user)
					+ "</userName><password>" + escape(password) + "</password></Login>");
			int code = login.getResponseCode();
			String response = read(code < 400 ? login.getInputStream() : login.getErrorStream());
			if (code != 200 || !response.contains("LoginResponse")) {
				return false;
			}
			String cookie = login.getHeaderField("Set-Cookie");
			HttpsURLConnection logout = post(ipAddress, tls, cookie == null ? null : cookie.split(";")[0],
					"<Logout xmlns=\"urn:vim25\"><_this type=\"SessionManager\">ha-sessionmgr</_this></Logout>");
			logout.getResponseCode();
			logout.disconnect();
			return true;
		} catch (Exception e) {
			System.err.println("ESXi credential test of " + user + "@" + ipAddress + " failed: " + e);
			return false;
		}
	}

	private static HttpsURLConnection post(String ipAddress, SSLContext tls, String cookie, String body)
			throws IOException {
		HttpsURLConnection c = (HttpsURLConnection) new URL("https://" + ipAddress + "/sdk").openConnection();
		c.setSSLSocketFactory(tls.getSocketFactory());
		c.setHostnameVerifier((host, session) -> true);
		c.setConnectTimeout(TIMEOUT);
		c.setReadTimeout(TIMEOUT);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		c.setRequestProperty("SOAPAction", "urn:vim25/6.7");
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope "
				+ "xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>" + body
				+ "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
		try (OutputStream out = c.getOutputStream()) {
			out.write(bytes);
		}
		return c;
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		try (InputStream i = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			i.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
