/*
 * Checks Palo Alto credentials by posting them over HTTPS to the device's /api/?type=keygen
 * endpoint. isValidCredentials installs the trust manager for the given TLS protocol and a default
 * hostname verifier, then calls authenticate, which treats any reply containing the word success
 * as valid. sendPost stores its connection in urlConnection_; getResponse reads from that
 * connection and closeConnection later disconnects it, so these must run on one instance in that
 * order.
 */
package com.ibm.servicestation.taddm.credentials;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.taddm.sensors.common.certificates.GenericHostNameVerifier;
import com.ibm.servicestation.taddm.sensors.common.certificates.TrustAllTrustManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

/**
 * The Class PaloAltoHttpConnection.
 */
public class PaloAltoHttpConnection
{

    static final String COPYRIGHT = "Example Corp Confidential\n" + "Technical Support Appliance Version 2 Release 11 Modification 0\n" + "(C) Copyright Example Corp. 2011, 2022";

    private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    private String ipAddress_;
    /**
     * Holds the POST connection between sendPost, getResponse and closeConnection; null before the
     * first request and after closing.
     */
    HttpURLConnection urlConnection_ = null;
    /**
     * Fixed scheme, so this check never uses plain HTTP, even when HttpConnection reached the
     * device over HTTP.
     */
    private static String HTTPS = "https";

    /**
     * Checks if is valid credentials.
     * 
     * @param user
     *            the user
     * @param password
     *            the password
     * @param target
     *            the ip address
     * @param tlsProtocol
     *            the TLS protocol
     * 
     * @return true, if is valid credentials
     */
    public static boolean isValidCredentials(String user, String password, String target, String tlsProtocol)
    {
        GenericHostNameVerifier hostNameVerifier = new GenericHostNameVerifier();
        TrustAllTrustManager.trustAllHttpsCertificates(tlsProtocol);
        // The verifier set here becomes the default for every HttpsURLConnection created
        // afterwards in the JVM.
        HttpsURLConnection.setDefaultHostnameVerifier(hostNameVerifier);
        PaloAltoHttpConnection paloAltoHttpConnection = new PaloAltoHttpConnection(target);
        // The connection is closed on both outcomes before returning.
        if (paloAltoHttpConnection.authenticate(user, password))
        {
            logger.debug("PaloAltoHttpConnection.isValidCredentials() - SUCCESS: Credentials valid for Palo Alto using HTTPS");
            paloAltoHttpConnection.closeConnection();
            return true;
        }
        paloAltoHttpConnection.closeConnection();
        logger.debug("PaloAltoHttpConnection.isValidCredentials() - FAIL: Credentials not valid for Palo Alto using HTTPS");
        return false;
    }

    /**
     * Instantiates a new palo alto http connection.
     * 
     * @param ipAddress
     *            the ip address
     */
    public PaloAltoHttpConnection(String ipAddress)
    {
        ipAddress_ = ipAddress;
    }

    /**
     * Authenticate.
     * 
     * @param user
     *            the user
     * @param password
     *            the password
     * 
     * @return true, if successful
     */
    public boolean authenticate(String user, String password)
    {
        boolean success = false;
        try
        {
            String url = HTTPS + "://" + ipAddress_ + "/api/?type=keygen";
            // Both values are URL-encoded as UTF-8, so the body is pure ASCII and its length in
            // chars equals its length in bytes, which the Content-Length header set in sendPost
            // depends on.
            String postParams = "user=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
            String authenticationResponse = sendPost(url, postParams);

            if (authenticationResponse == null)
            {
                logger.error("PaloAltoHttpConnection.authenticate() - no response received");
            }
            else if (authenticationResponse.contains("success"))
            {
                logger.debug("PaloAltoHttpConnection.authenticate() - successful authentication");
                success = true;
            }
            else
            {
                logger.warn("PaloAltoHttpConnection.authenticate() - unknown response");
            }
        }
        catch (Throwable t)
        {
            // Exceptions from encoding, connecting or reading end as false; this includes the
            // IOException HttpURLConnection throws on reading the body of an error status.
            logger.warn("PaloAltoHttpConnection.authenticate()", t);
        }

        return success;
    }

    /**
     * Close connection.
     */
    public void closeConnection()
    {
        // Calling this again after closing does nothing, since the field is cleared.
        if (urlConnection_ != null)
        {
            urlConnection_.disconnect();
            urlConnection_ = null;
        }
    }

    /**
     * Send a post request
     * 
     * @param url
     *            the web page url
     * @param postParams
     *            the post parameters
     * 
     * @return the response
     */
    private String sendPost(String url, String postParams) throws Exception
    {
        URL postUrl = new URL(url);
        urlConnection_ = (HttpURLConnection)postUrl.openConnection();
        urlConnection_.setUseCaches(false);
        urlConnection_.setRequestMethod("POST");
        urlConnection_.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        urlConnection_.setRequestProperty("Content-Length", Integer.toString(postParams.length()));
        urlConnection_.setDoOutput(true);
        urlConnection_.setDoInput(true);

        DataOutputStream wr = new DataOutputStream(urlConnection_.getOutputStream());
        // writeBytes sends only the low byte of each char, which is lossless for the ASCII body
        // built in authenticate.
        wr.writeBytes(postParams);
        wr.flush();
        wr.close();

        return getResponse();
    }

    /**
     * Get response
     * 
     * @return the web page contents
     * 
     * @throws IOException
     */
    private String getResponse() throws IOException
    {
        StringBuilder builder = new StringBuilder();
        // Reads the body of the request sent on urlConnection_, so sendPost must run first; lines
        // are joined without separators.
        BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection_.getInputStream()));
        String nextLine = br.readLine();
        while (nextLine != null)
        {
            builder.append(nextLine);
            nextLine = br.readLine();
        }

        br.close();

        return builder.toString();
    }

}
