package com.ibm.servicestation.taddm.credentials;

import com.ibm.servicestation.logging.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.apache.wink.json4j.JSONObject;

/**
 * A TS4300 uses a session token to authenticate.  This class uses the base URL to connect and authenticate the TS4300 so it can be used for all calls to the device.
 */

public class Ts4300HttpConnection {
   static final String COPYRIGHT =
         "IBM Confidential\n" + 
         "Technical Support Appliance Version 2 Release 11 Modification 0\n" + 
         "(C) Copyright IBM Corp. 2011, 2022";
         
	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
	/**
	 * Tried in this order by the three-argument isValidCredentials. The first protocol that
	 * authenticates ends the search, so TLSv1.2 wins when several work.
	 */
	public static final String[] TLS_PROTOCOLS = {"TLSv1.2", "TLSv1.1", "TLSv1"};
	private String ipAddress_;
	private String protocol_;
	private static String TS4300_API_PORT = "3031";
	//	token returned by the login rest call
	private String token_;

	//	used for HTTP connection
	HttpURLConnection urlConnection_ = null;

	public Ts4300HttpConnection(String ipAddress, String protocol) {
		ipAddress_ = ipAddress;
		protocol_ = protocol;
	}

	/**
	 * Tries to establish an HTTPS connection with the device at the given target address.
	 * This will determine if the credential is correct and works.
	 *
	 * @param 		target,   the IP address of the device
	 * @param 		user,     the user name
	 * @param 		password, the password
	 * @return        true if able to connect, else false
	 */
	public static boolean isValidCredentials(String target, String user,
			String password) {
		// some tlsProtocols work, others don't.  To determine which tlsProtocol will work
		// we step thru all protocols until one works.  
		for (String tlsProtocol : TLS_PROTOCOLS) {
			// Each attempt builds a new connection object, so nothing from a failed protocol is
			// carried into the next one.
			if(isValidCredentials(target,user,password,tlsProtocol) == true) {
				logger.debug("Connection established using: "+tlsProtocol);
				return true;
			}
		}
		return false;
	}


	/**
	 * Checks one TLS protocol only. The connection is closed on both outcomes before returning.
	 */
	public static boolean isValidCredentials(String target, String user, String password, String tlsProtocol) {

		//  Establish HTTPS Connection
		com.ibm.servicestation.taddm.sensors.common.certificates.GenericHostNameVerifier hostNameVerifier = new com.ibm.servicestation.taddm.sensors.common.certificates.GenericHostNameVerifier();
		com.ibm.servicestation.taddm.sensors.common.certificates.TrustAllTrustManager.trustAllHttpsCertificates(tlsProtocol);
		// This sets a static default, so it applies to every later HTTPS connection in the JVM,
		// not just this one.
		HttpsURLConnection.setDefaultHostnameVerifier(hostNameVerifier);
		Ts4300HttpConnection ts4300HttpConnection = new Ts4300HttpConnection(target, "https");
		if(ts4300HttpConnection.authenticate(user, password) == true) {
			logger.debug("SUCCESS: Credentials valid for TS4300 using HTTPS");
			ts4300HttpConnection.closeConnection();
			return true;
		}
		ts4300HttpConnection.closeConnection();
		logger.debug("FAIL: Credentials not valid for TS4300 using HTTPS");

		return false;
	}


	//	post to <protocol>://<ip address>:3031/rest/login and get back a JSON authentication token
	//	Example authentication response:
	//		{	"token": "eyJhbGr...smg",   "feature_id": [], 	"message": "Success." 	}
	public boolean authenticate(String user, String password) {
		boolean success = false;
		//	Set up empty token
		token_="";
		try {
			//	build url string
			String url = protocol_ + "://" + ipAddress_ + ":" + TS4300_API_PORT + "/rest/login";

			//	build parms string  eg:  username=admin&password=password
			String postParams = "username=" + URLEncoder.encode(user, "UTF-8") + 
					"&password=" + URLEncoder.encode(password, "UTF-8");

			//	send Post
			String authenticationResponse = sendPost(url, postParams);
			if (authenticationResponse == null) logger.error("No response received");
			else if ((authenticationResponse.contains("token")) && (authenticationResponse.contains("Bearer"))){
				logger.debug("Successful authentication");
				JSONObject object = new JSONObject(authenticationResponse);
				if (object.containsKey("token")) token_ = object.getString("token");
				// token_ stays "" when the key is missing, so this one check covers both a missing
				// and an empty token.
				if (!token_.isEmpty()){
					success = true;
					logger.debug("Authentication Token received");
				} else logger.warn("No authentication token found, response: "+authenticationResponse);
			} else logger.warn("Unknown response: "+authenticationResponse);

		} catch (Throwable t) {
			logger.warn("Failed authentication", t);
		}

		return success;
	}

	//	For sending the Authentication Post
	private String sendPost(String url, String postParams) throws Exception {

		URL postUrl = new URL(url);
		// Kept in the field so closeConnection can disconnect it. Each call overwrites the
		// previous value.
		urlConnection_ = (HttpURLConnection) postUrl.openConnection();

		//	send post request
		urlConnection_.setUseCaches(false);
		urlConnection_.setRequestMethod("POST");
		urlConnection_.setRequestProperty("Accept",
				"text/html,application/xhtml+xml,application/xml,application/json;q=0.9,*/*;q=0.8");
		// Counts chars, which matches the byte count because URL-encoded text is ASCII only.
		urlConnection_.setRequestProperty("Content-Length", Integer
				.toString(postParams.length()));
		urlConnection_.setDoOutput(true);
		urlConnection_.setDoInput(true);

		DataOutputStream wr = new DataOutputStream(
				urlConnection_.getOutputStream());
		// writeBytes keeps only the low byte of each char. The encoded parameters are ASCII, so
		// nothing is lost.
		wr.writeBytes(postParams);
		wr.flush();
		wr.close();

		return (getResponse());
	}

	private String getResponse() throws IOException {
		StringBuilder builder = new StringBuilder();

		BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection_.getInputStream()));
		for (String nextLine = br.readLine(); nextLine
				!= null; nextLine = br.readLine()) {
			// Lines are joined without separators, so the returned body has no line breaks.
			builder.append(nextLine);
		}
		br.close();
		return builder.toString();
	}

	/**
	 * A second call finds the field null and does nothing.
	 */
	public void closeConnection() {
		if (urlConnection_ != null) {
			urlConnection_.disconnect();
			urlConnection_ = null;
		}
	}
}
