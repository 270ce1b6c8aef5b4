package com.ibm.servicestation.taddm.credentials;

import com.ibm.servicestation.logging.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

/*
 * Validates credentials for a TS7700/DS8700G3 controller by logging in to its web interface.
 */

public class Ts7700HttpConnection {
   static final String COPYRIGHT =
         "IBM Confidential\n" + 
         "Technical Support Appliance Version 2 Release 11 Modification 0\n" + 
         "(C) Copyright IBM Corp. 2011, 2022";
         
	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	//	display login page - 
	//	HTTPS POST	https://<TS7700/DS8700G3>/<ID#>/Authenticate		
	//	Parameters: j_username=<valid-username> & j_password=<password> & continue= & submit=submit+form

	private String ipAddress_;
	private String protocol_;
	HttpURLConnection urlConnection_ = null; //used for HTTP connection
	private String nodeIndex_ = null;

	private static final String NO_POST_PARAMETERS = "";

	//	https://<ip address>/1/Login
	//	https://<ip address>/1/Authenticate
	//  *
	//	top.location.href = "/1/Login"
	//	get node id from it
	private static Pattern TS7700_LOGIN_PATTERN = Pattern.compile("top.location.href = \\\"/[0-9]+/Login\\\"");		

	public static final String[] TLS_PROTOCOLS = {"TLSv1.2", "TLSv1.1", "TLSv1"};

	/**
	 * Tries to establish an HTTP connection with the device at the given target address.
	 * This will determine if the credential is correct and works.
	 *
	 * @param 		user,     	the user name
	 * @param 		password, 	the password
	 * @param 		target,   	the IP address of the device
	 * @param 		protocol, 	the communication protocol (ex. http or https)
	 * @param 		tlsProtocol, 	the TLS protocol to use, or null to try all
	 * @return        	true if able to connect, else false
	 */
	public static boolean isValidCredentials(String user, String password, String target, String protocol, String tlsProtocol) {

		if (protocol.equals("https")) {
			logger.debug("isValidCredentials() - testing HTTPS connection");
			
			// A null tlsProtocol tries all of TLS_PROTOCOLS; an explicit one tries only that
			// protocol.
			String[] tlsProtocolsToTest = {tlsProtocol};
			if(tlsProtocol == null) {
				tlsProtocolsToTest = TLS_PROTOCOLS;
			}
			
			for (String testTlsProtocol : tlsProtocolsToTest) {
				try	{
					//  Establish HTTPS Connection
					com.ibm.servicestation.taddm.sensors.common.certificates.GenericHostNameVerifier hostNameVerifier = new com.ibm.servicestation.taddm.sensors.common.certificates.GenericHostNameVerifier();
					com.ibm.servicestation.taddm.sensors.common.certificates.TrustAllTrustManager.trustAllHttpsCertificates(testTlsProtocol);
					// This sets a static default, so it applies to every later HTTPS connection in
					// the JVM.
					HttpsURLConnection.setDefaultHostnameVerifier(hostNameVerifier);
					Ts7700HttpConnection ts7700HttpConnection = new Ts7700HttpConnection(target, "https");
					
					if(ts7700HttpConnection.authenticate(user, password) == true) {
						logger.debug("SUCCESS: Credentials valid for TS7700 using HTTPS");
						// Logout runs only after a successful login, because it needs the
						// nodeIndex_ set by authenticate.
						ts7700HttpConnection.sendLogout();
						ts7700HttpConnection.closeConnection();
						return true;
					}
					ts7700HttpConnection.closeConnection();
					logger.debug("FAIL: Credentials not valid for TS7700 using HTTPS with TLS protocol: " + testTlsProtocol);
		
				} 
				catch (Throwable t) {
					logger.error("FAIL: Unable to connect to TS7700 using HTTPS with TLS protocol: " + testTlsProtocol);
				}
			}

		}
		else if (protocol.equals("http")) {
			logger.debug("isValidCredentials() - testing HTTP connection");
			Ts7700HttpConnection ts7700HttpConnection = new Ts7700HttpConnection(target, "http");
			if(ts7700HttpConnection.authenticate(user, password) == true) {
				ts7700HttpConnection.sendLogout();
				ts7700HttpConnection.closeConnection();
				logger.debug("SUCCESS: Credentials valid for TS7700 using HTTP");
				return true;
			}
			ts7700HttpConnection.closeConnection();
			logger.debug("FAIL: Credentials not valid for TS7700 using HTTP");

		}
		else {
			logger.error("Invalid protocol specified: " + protocol);
		}
		return false;
	}

	public Ts7700HttpConnection(String ipAddress, String protocol) {
		ipAddress_ = ipAddress;
		protocol_ = protocol;
	}

	/**
	 * First check the ts7700 login page and determine device ID
	 * Presence of the login page and device ID determines that we are either 
	 * attempting to log on to a TS7700 or a DS8700G3, if the login page does not
	 * exist or there is no device ID on the page, then this is not a TS7700.
	 * Then we will send the credential information using a POST to http(s)://<ip address>/<node index>/Authenticate
	 * 
	 * @param   user     the user name
	 * @param   password the password
	 * @return  true if able to connect, else false
	 */
	public boolean authenticate(String user, String password) {
		boolean success = false;

		// HttpURLConnection sends cookies through this process-wide handler, so cookies from the
		// GETs go out with the Authenticate POST and the logout. Each call replaces the handler,
		// dropping earlier cookies.
		CookieHandler.setDefault( new CookieManager( ) );

		try {
			String response = getPageContent(NO_POST_PARAMETERS);
			if (response == null) {
				logger.warn("Ts7700HttpConnection.authenticate() - unable to connect - "+ipAddress_);
				return false;
			}

			if (!TS7700_LOGIN_PATTERN.matcher(response).find()) {
				logger.warn("Ts7700HttpConnection.authenticate() - not a TS7700 - "+ipAddress_);
				return false;
			}

			//	get nodeIndex_ for future posts
			Matcher loginMatcher = TS7700_LOGIN_PATTERN.matcher(response);
			loginMatcher.find();

			String loginPortion = loginMatcher.toMatchResult().group();
			// Takes the first run of digits in the matched text; "/12/Login" gives "12". The fixed
			// text before the slash contains no digits.
			Pattern p = Pattern.compile("[0-9]+");   
			Matcher nodeIndexMatcher = p.matcher(loginPortion);
			nodeIndexMatcher.find();
			nodeIndex_ = nodeIndexMatcher.toMatchResult().group();

			logger.debug("Ts7700HttpConnection.authenticate() - TS7700 device at node index: "+nodeIndex_);
			//
			//	we are about to try logging in
			//
			getPageContent("/"+nodeIndex_+"/Login");

			//	Send post	https://<ip address>/<xxx>/Authenticate
			//	Parameters: j_username=<valid-username> & j_password=<password> & continue= & submit=submit+form			

			//	build url string
			String url = protocol_ + "://" + ipAddress_ + "/"+nodeIndex_+"/" + "Authenticate";

			//	build  parmstring  
			String postParams = "j_username=" + URLEncoder.encode(user, "UTF-8") + 
					"&j_password=" + URLEncoder.encode(password, "UTF-8") + 
					"&continue=&submit=submit+form";

			//	send Post
			String authenticationResponse = sendPost(url, postParams);
			if (authenticationResponse == null)  logger.error("Ts7700HttpConnection.authenticate() - no response received");	
			else if (authenticationResponse.contains("/"+nodeIndex_+"/Console")) {
				logger.debug("Ts7700HttpConnection.authenticate() - successful authentication");	
				success = true;
			} else if (authenticationResponse.contains("CMMUI8301E") || authenticationResponse.contains("CMMUI8203E")) {
				logger.warn("Ts7700HttpConnection.authenticate() - TS7700 rejected credentials");	
			} else logger.warn("Ts7700HttpConnection.authenticate() - unknown response");
		} catch (Throwable t) {
			logger.warn("Ts7700HttpConnection.authenticate()", t);
		}
		
		return success;
	}

	// be kind - log out of the TS7700
	public void sendLogout() {
		try {
			String url = protocol_ + "://" + ipAddress_ + "/"+nodeIndex_+"/" + "LogoutDirect";
			sendPost(url, NO_POST_PARAMETERS);
		} catch (Throwable t) {
			logger.error("Ts7700HttpConnection.sendLogout() - unable to log out cleanly");
		}
	}
	
	public void closeConnection() {
		if (urlConnection_ != null) {
			urlConnection_.disconnect();
			urlConnection_ = null;
		}
	}

/*
 * The first call to the device retrieves the root page, which holds the node index.
 * 
 * Second call loads the login page for that node index.
 * 
 * Any failure is logged and returns null.
 * 
 * url - http(s)://IP_ADDRESS + urlTarget
 */
	private String getPageContent(String urlTarget)	{
		// Stays null on any failure, which authenticate reports as unable to connect.
		String response = null;
		try {
			URL url = new URL(protocol_ + "://" + ipAddress_ + urlTarget);
			urlConnection_ = (HttpURLConnection) url.openConnection();

			//	optional default is GET
			urlConnection_.setRequestMethod("GET");
			urlConnection_.setUseCaches(false);
			urlConnection_.setRequestProperty("Accept",
					"text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			urlConnection_.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
			// This call sends the request. The code is only logged; an error status makes
			// getResponse throw, so the method returns null.
			int responseCode = urlConnection_.getResponseCode();
			logger.debug("Ts7700HttpConnection.getPageContent() - GET request for: "+urlTarget+"    response code: "+responseCode);

			response = getResponse();	

		} catch (Throwable t) {
			logger.error("Ts7700HttpConnection.getPageContent() - cannot get response", t);
		}

		return (response);
	}

	//	For sending the Authentication and Logout Posts
	private String sendPost(String url, String postParams) throws Exception {

		URL postUrl = new URL(url);
		urlConnection_ = (HttpURLConnection) postUrl.openConnection();

		//	send post request
		urlConnection_.setUseCaches(false);
		urlConnection_.setRequestMethod("POST");
		urlConnection_.setRequestProperty("Accept",
				"text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		urlConnection_.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
		urlConnection_.setRequestProperty("Connection", "keep-alive");
		urlConnection_.setRequestProperty("Content-Type",
				"application/x-www-form-urlencoded");
		// Counts chars, which matches the byte count because the form body is URL-encoded ASCII.
		urlConnection_.setRequestProperty("Content-Length", Integer
				.toString(postParams.length()));
		urlConnection_.setDoOutput(true);
		urlConnection_.setDoInput(true);

		DataOutputStream wr = new DataOutputStream(
				urlConnection_.getOutputStream());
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
			builder.append(nextLine);
		}
		br.close();

		String response = builder.toString();
		logger.debug("Ts7700HttpConnection.getResponse() - response: "+response);	
		
		return response;
	}

}
