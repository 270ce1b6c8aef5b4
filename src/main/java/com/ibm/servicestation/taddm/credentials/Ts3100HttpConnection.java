/*
 * Checks a user name and password against a tape library's web interface over plain HTTP by
 * walking its login pages in order. isValidCredentials makes a fresh instance and calls
 * authenticate. authenticate first GETs login.ssi through getUserNameList to read the names in the
 * user_level select and any CSRF token pair. It then POSTs the chosen level and password to
 * RMULogin, and then GETs loginlevel3.ssi looking for an RMU_SESSIONNO cookie. Each step runs only
 * if every earlier step succeeded, tracked in one success flag, and close always follows: it sends
 * a logout with the session cookie and disconnects the connections held in the instance fields.
 */
package com.ibm.servicestation.taddm.credentials;

import com.ibm.servicestation.logging.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.invoke.MethodHandles;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Ts3100HttpConnection {

    static final String COPYRIGHT =
    		"Acme Confidential\n"
    		+ "Technical Support Appliance Version 2 Release 11 Modification 0\n"
    		+ "(C) Copyright Acme Inc. 2011, 2022";
    
    // Logging.
    private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());	

    /**
     * Kept in fields rather than locals so close() can disconnect each one at whatever step
     * authenticate stopped; close() resets them to null.
     */
    private HttpURLConnection rmuLoginConn_ = null;
    private HttpURLConnection loginLevel3Conn_ = null;
    private HttpURLConnection logoutConn_ = null;
    /**
     * Value of the RMU_SESSIONNO cookie from loginlevel3.ssi, capped at 47 characters; a non-null
     * value is what makes authenticate succeed, and close() sends it with the logout and then
     * clears it.
     */
    private String sessionCookieValue_ = null;
    
    // CSRF tokens read from the login page, if the library sends them.
    private String csrToken_ = null;
    private String csrTokenNo_ = null;   
    /**
     * These names serve both as the form field names sent back to the library and as the text
     * searched for in the login page; CSRFTOKEN is a prefix of CSRFTOKENNO, which the parser has
     * to allow for.
     */
    private static String CSRFTOKEN = "CSRFToken";
    private static String CSRFTOKENNO = "CSRFTokenNo";
    
    // Cookie name.
    private static final String sessionCookieName = "RMU_SESSIONNO";
    
    // URLs for each step.
    private String URL_RMULOGIN;
    private String URL_LOGINLEVEL3;
    private String URL_LOGIN;
    private String URL_LOGOUT;

    /**
     * Checks the given credentials against the library.
     * 
     * @param user   User name.
     * @param pass   Password.
     * @param target IP address.
     * @return Whether credential is good or not.
     */
    public static boolean isValidCredentials(String user, String pass, String target) {
        // A new instance per check means the connection, token and cookie fields start null, so
        // nothing carries over from an earlier target.
        Ts3100HttpConnection httpConn = new Ts3100HttpConnection();
        return(httpConn.authenticate(user, pass, target));    	
    }
        
    /**
    * This method takes user credentials, and logs into the library if possible.
     * @param user   User name.
     * @param pass   Password.
     * @param target IP address.
     * @return Whether the login succeeded.
     */
    private boolean authenticate(String user, String pass, String target) {
        
        // These fields must be set before getUserNameList and close run, since both read their
        // URLs from here rather than from the target argument.
        URL_RMULOGIN = "http://" + target + "/RMULogin";
        URL_LOGINLEVEL3 = "http://" + target + "/loginlevel3.ssi";
        URL_LOGIN = "http://" + target + "/login.ssi";
        URL_LOGOUT = "http://" + target + "/LogOut.ssi";
        
    	//*** Initial handshake

        boolean success = false;
        OutputStreamWriter writer = null;
        int code = 0;
        
        try {
            // openConnection only creates the connection object; nothing is sent until the body is
            // written or the response code is read.
            rmuLoginConn_ = (HttpURLConnection) new URL(URL_RMULOGIN).openConnection();
            success = true;
        } catch (IOException e) {
        	logger.error("Ts3100HttpConnection.authenticate() - IOException occurred " + e.getMessage());
            success = false;
        }

        if ( success ) {
        	// Set connection attributes.
        	try {
	            // Method, headers and doOutput must be set before getOutputStream or
	            // getResponseCode connects; setDoOutput(true) is what allows a POST body to be
	            // written.
	            rmuLoginConn_.setRequestMethod("POST");
	            rmuLoginConn_.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml");
	            rmuLoginConn_.setDoOutput(true);
        	} catch (Exception ex) {
            	logger.error("Ts3100HttpConnection.authenticate() - Could not set HTTP connection properties." + ex.getMessage());
        		success = false;
        	}
        }

        // The "user_level" parameter to the login is actually the (user name) index +1.
        int user_level_index = getUserNameList().indexOf(user);
        
        if (success && (user_level_index >= 0)) { // If user was found.
        	// Write out the real POST data.
        	try {
        	    // 8859_1 is Java's name for ISO-8859-1; every value is URL-encoded first, so the
        	    // body is ASCII either way.
        	    writer = new OutputStreamWriter(rmuLoginConn_.getOutputStream(), "8859_1");
                
                // Add token check
                if ((csrTokenNo_ != null) && (csrToken_ != null)) {
                    writer.write(
                            "user_level=" + URLEncoder.encode(String.valueOf(user_level_index + 1), "UTF-8") +
				            	"&password=" + URLEncoder.encode(pass, "UTF-8") +
				            	"&login=" + URLEncoder.encode("Log in", "UTF-8") + 
				            	"&" + CSRFTOKEN + "=" + URLEncoder.encode(csrToken_, "UTF-8") +
				            	"&" + CSRFTOKENNO + "=" + URLEncoder.encode(csrTokenNo_, "UTF-8"));
                } else {
                	writer.write(
                            "user_level=" + URLEncoder.encode(String.valueOf(user_level_index + 1), "UTF-8") +
				            	"&password=" + URLEncoder.encode(pass, "UTF-8") +
				            	"&login=" + URLEncoder.encode("Log in", "UTF-8"));
                }
        	    // Closing the writer also closes the connection's output stream, finishing the
        	    // body before getResponseCode reads the reply.
        	    writer.flush();
        	    writer.close();
        	} catch (Exception ex) {
            	logger.error("Ts3100HttpConnection.authenticate() - Could not write to HTTP connection." + ex.getMessage());
        		success = false;
        	}
        } else {
        	logger.info("Ts3100HttpConnection.authenticate() - User name not valid");
        	success = false;
        }

        if (success) { // Success from the last step.
	        try {
	        	// Only status 200 counts as a good login; any other code stops the remaining
	        	// steps.
	        	code = rmuLoginConn_.getResponseCode();
	        	logger.info("Ts3100HttpConnection.authenticate() - Login HTTP response code: " + code + " (from: " + URL_RMULOGIN + ").");
	        	if (code == 200) { // If code is "OK".
	        		success = true;
	        	} else {
	        		success = false;
	        	}
	        } catch (Exception ex) {
	        	logger.error("Ts3100HttpConnection.authenticate() - Could not retrieve HTTP connection response code." + ex.getMessage());
	        	success = false;
	        }
        }
        
        //*** Get session cookie
        
        if (success) { // Success from the last step.
	        try {
                // Add token check
                if ((csrToken_ != null) && (csrTokenNo_ != null)) {
                    // Tokens go on the query string exactly as read from the page, without URL
                    // encoding, unlike the POST body.
                    String urlTokens = URL_LOGINLEVEL3 + "?" + CSRFTOKEN + "=" + csrToken_ + "&" + CSRFTOKENNO + "=" + csrTokenNo_;
                    loginLevel3Conn_ = (HttpURLConnection) new URL(urlTokens).openConnection();
                } else {
                	loginLevel3Conn_ = (HttpURLConnection) new URL(URL_LOGINLEVEL3).openConnection();
                }
	        } catch (Exception ex) {
	        	logger.error("Ts3100HttpConnection.authenticate() - Could not open HTTP connection (" + URL_LOGINLEVEL3 + ")." + ex.getMessage());
	        	success = false;
	        }
        }
        
    	// Set connection attributes.
        if (success) { // Success from the last step.
	    	try {
	            loginLevel3Conn_.setRequestMethod("GET");
	            loginLevel3Conn_.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml");
	            // The session cookie is not part of this request; it is read from this response's
	            // headers below.
	            loginLevel3Conn_.setRequestProperty("Cookie", "RMU_LEVEL=3; RMU_LOGIN=9999; LOGIN_INTERRUPT=1");
	    	} catch (Exception ex) {
	        	logger.error("Ts3100HttpConnection.authenticate() - Could not set HTTP connection properties.");
	    		success = false;
	    	}
        }
        
        if (success) { // Success from the last step.
	    	try {
	    		code = loginLevel3Conn_.getResponseCode();
	    		if (code == 200) { // If code is "OK".
	        		success = true;
	        	} else {
	        		success = false;
	        	}
	    	} catch (Exception ex) {
	        	logger.error("Ts3100HttpConnection.authenticate() - Could not retrieve HTTP connection response code." + ex.getMessage());
	    		success = false;
	    	}
	    }
        
        if (success) { // Success from the last step.
        	// Get cookie session number.
        	String setCookie = loginLevel3Conn_.getHeaderField("Set-Cookie");
        	if (setCookie != null) {
        		if (setCookie.startsWith(sessionCookieName+"=")) {
        			// Everything after the '=' is kept, up to the cap below: for RMU_SESSIONNO=
        			// followed by 60 characters, the first 47 are kept.
        			sessionCookieValue_ = setCookie.substring(sessionCookieName.length() + 1);
        			// Keep only the first 47 characters of the cookie value.
            		if (sessionCookieValue_.length() > 47) {
            			sessionCookieValue_ = sessionCookieValue_.substring(0, 47);
            		}
        		} 
        	}
        	if (sessionCookieValue_ != null) {
        		success = true;
        	} else {
        		success = false;
        	}
        }
        
        // Reached on every path through the steps above, so the logout is attempted and the
        // connections are released before the result is returned.
        close();
        
        return(success);
    }
    
    /**
     * This method issues a GET to the login page and retrieves the list of valid user names.
     * @return ArrayList of strings each holding a single user name.
     */
    private ArrayList<String> getUserNameList() {
    	// Returns an empty list, never null, when the page cannot be opened, answers with a
    	// non-200 status or cannot be read; authenticate then treats the user as unknown.
    	ArrayList<String> userList = new ArrayList<String>();
    	boolean success = true;
    	HttpURLConnection loginConn = null;
    	int code = 0;
    	
    	try {
    		loginConn = (HttpURLConnection) new URL(URL_LOGIN).openConnection();
    	} catch (Exception ex) {
    		logger.error("Ts3100HttpConnection.getUserNameList() - Could not open HTTP connection (" + URL_LOGIN + ")." + ex.getMessage());
		    success = false;
    	}

    	// Set connection attributes.
    	if (success) {
	    	try {
	    		loginConn.setRequestMethod("GET");
	    		loginConn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml");
	    	} catch (Exception ex) {
	        	logger.error("Ts3100HttpConnection.getUserNameList() - Could not set HTTP connection properties." + ex.getMessage());
	    		success = false;
	    	}
    	}
     	
        if ( success ) {
	    	try {
		    	code = loginConn.getResponseCode();
		    	if (code == 200) { // If code is "OK".
		    		// Parsing the page here is also what sets the CSRF token fields, as a side
		    		// effect.
		    		userList.addAll(getUserNameList(loginConn.getInputStream()));
		       	} else {
		    		logger.info("Ts3100HttpConnection.getUserNameList() - Login HTTP response code is unexpected.");
		       	}
		    } catch (Exception ex) {
		    	logger.error("Ts3100HttpConnection.getUserNameList() - Could not retrieve HTTP connection response code." + ex.getMessage());
		    } finally {
		    	// The connection is disconnected here whether the read succeeded or threw.
		    	if (loginConn != null) {
		    		loginConn.disconnect();
		    		loginConn = null;
		    	}
		    }
        }

        return(userList);
    }

    /**
     * Overloaded version of the method above that takes the input stream instead of the connection object. 
     * @param stream Login page content.
     */
    private ArrayList<String> getUserNameList(InputStream stream) {
    	ArrayList<String> userList = new ArrayList<String>();
    	int i=0;
    	
		String loginPage = getLoginPageContent(stream);
		String[] streamLine = loginPage.split("\n");
		// The whole page is parsed again for each line before the first one containing TS3100 or
		// TS3200, each pass giving the same list. If the first line already contains one of them,
		// nothing is parsed and the list stays empty. An empty page splits into one empty line, so
		// it is parsed once and gives an empty list.
		for(i=0; i<streamLine.length; i++) {
			String nextLine = streamLine[i];
			if (nextLine.contains("TS3100") || nextLine.contains("TS3200")) {
				break;
			} else {
				userList=getTS3100UserNameList(loginPage);
			}
		}
    
		try {
	    	stream.close();
    	} catch (IOException e) {
    		logger.error("Ts3100HttpConnection.getUserNameList() - IOException occurred" + e.getMessage());
    	}

    	logger.info("Ts3100HttpConnection.getUserNameList() - userList is " + userList);
        // Only the token names are logged, not their values.
        if ((csrToken_ != null) && (csrTokenNo_ != null)) {
        	logger.debug("Ts3100HttpConnection.getUserNameList() found token: " + CSRFTOKENNO);
        	logger.debug("Ts3100HttpConnection.getUserNameList() found token: " + CSRFTOKEN);
        }
        
        return(userList);
    }
    
    /**
     * Reads the stream line by line with the platform default charset and rejoins the lines with
     * \n, so \r\n endings come back as \n. If reading fails part-way, the text read so far is
     * returned, and closing the reader also closes the stream.
     */
    private String getLoginPageContent(InputStream stream) {    
    	StringBuilder sBuilder = new StringBuilder();
		BufferedReader br = new BufferedReader(new InputStreamReader(stream));
		String nextLine;
		    		
		try {
			nextLine = br.readLine();
			while (nextLine != null) {
				sBuilder.append(nextLine + "\n");
				nextLine = br.readLine();				
			}
		} catch(Exception e) {
			logger.error("Ts3100HttpConnection.getLoginPageStream() - EXception occurred " + e.getMessage());
			;
		} finally {
			try {
				br.close();
			} catch (IOException e) {
				;
			}
		}

		return sBuilder.toString();
    }

    // Reads the user names from the user_level select and picks up the CSRF tokens.
    private ArrayList<String> getTS3100UserNameList(String loginPage) {    
        int i=0;
	    ArrayList<String> userList = new ArrayList<String>();
		
		String[] streamLine = loginPage.split("\n");
		// Option lines count only after a line naming the user_level select; the match is
		// case-sensitive, so the page must use uppercase SELECT as written.
		boolean inUserLevelSelect = false;
		for(i=0;i<streamLine.length;i++) {
			String nextLine = streamLine[i];
			if (nextLine.contains("<SELECT name=\"user_level")) {
				inUserLevelSelect = true;
				// The select's opening line itself is not searched for options or tokens.
				continue;
			}
			if (inUserLevelSelect && nextLine.contains("</OPTION>")) {
				// Each piece before a closing tag ends with the option text, taken after its last
				// '>': <OPTION value="1">admin</OPTION><OPTION value="2">service</OPTION> gives
				// admin and service. Empty pieces, such as one ending in '>', are skipped.
				String[] line = nextLine.split("</OPTION>");
				for (String s : line) {
					String user = s.substring(s.lastIndexOf(">") + 1);
					if (user.length() > 0)
						userList.add(user);
				}
				
			} else if (nextLine.contains(CSRFTOKEN) || nextLine.contains(CSRFTOKENNO)) {
				// Token lines are only read when the line is not an option line, since this is an
				// else-if branch. Each INPUT tag on the line is checked for a quoted value, and
				// the first value="..." inside the tag is taken.
				Pattern pattern = Pattern.compile("<INPUT(.+?)>");
		        Matcher matcher = pattern.matcher(nextLine);
		        String inputValue = null;
		        while (matcher.find()) {
		        	inputValue = matcher.group();
		            Pattern patternValue = Pattern.compile("value=\"(.+?)\"");
		    		Matcher matcherValue = patternValue.matcher(inputValue);
		    	    if (matcherValue.find()) {
		    	    	// CSRFTokenNo is tested first because a tag holding it also contains
		    	    	// CSRFToken; testing the shorter name first would store the number in
		    	    	// csrToken_.
		    	    	if (inputValue.contains(CSRFTOKENNO)) {
		    	    		csrTokenNo_ = matcherValue.group(1);
		    	    		continue;
		    	    	}
		    	    	if (inputValue.contains(CSRFTOKEN)) {
		    	    		csrToken_ = matcherValue.group(1);
		    	    	}
		    	     }
		    	}
		    } else if (nextLine.contains("</SELECT>")) {
		        // Parsing stops at the first closing select tag, so token inputs later in the page
		        // are not read. A line that also has an option closing tag takes the option branch
		        // and does not end the select.
		        inUserLevelSelect = false;
				break;   	
			}
		}

		return(userList);
    }
    
    /**
     * This method sends the LogOut request, and disconnects any connection objects.
     */
    private void close() {
    	// A logout is sent whatever the outcome of authenticate, carrying the current
    	// sessionCookieValue_ in its cookie; getResponseCode is what actually sends it.
    	boolean logoutConn = true;
    	try {
    		logoutConn_ = (HttpURLConnection) new URL(URL_LOGOUT).openConnection();
    	} catch (IOException e) {
    		logoutConn = false;
    	}
    	// Log out.
    	
    	if (logoutConn && (logoutConn_ != null)) {
	    	try {
		        logoutConn_.setRequestMethod("GET");
		        logoutConn_.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml");
		        logoutConn_.setRequestProperty("Cookie", "RMU_SESSIONNO=" + sessionCookieValue_ + "; RMU_LEVEL=3; RMU_LOGIN=9999");
		        logger.info("HTTP Log out response code from Tape Library " + logoutConn_.getResponseCode());
	    	} catch (Exception ex) {
	    		logger.error("Ts3100HttpConnection.close() - Error occurred" + ex.getMessage());
	    	}
    	}
    	
    	// Cleared after the logout so the value is not kept in the instance; each connection is
    	// then disconnected and nulled, and any step that never opened is skipped.
    	sessionCookieValue_ = null;
    	if (rmuLoginConn_ != null) {
    		rmuLoginConn_.disconnect();
    		rmuLoginConn_ = null;
    	}

    	if (loginLevel3Conn_ != null) {
    		loginLevel3Conn_.disconnect();
    		loginLevel3Conn_ = null;
    	}

    	if (logoutConn_ != null) {
    		logoutConn_.disconnect();
    		logoutConn_ = null;
    	}
    }
}
