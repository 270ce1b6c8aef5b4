/*
 * Decides whether a user name and password are accepted by a device's web interface.
 * isValidCredentials loads the per-protocol TLS switches into the static tlsEneDis map and waits
 * until netstat shows the device's test ports quiet. It then tries HTTPS and afterwards HTTP,
 * depending on the caller's port list. Each attempt opens an HttpSession; queryWebService
 * recognises the device type from its pages, and testWebService hands the credentials to the
 * checker for that type. tlsEneDis is static and rewritten on every isValidCredentials call, so it
 * must be filled before queryHttpsWebService reads it.
 */
package com.ibm.servicestation.taddm.credentials;

import com.ibm.servicestation.credentials.IEsxiCredentialTest;
import com.ibm.servicestation.discovery.SensorProperties;
import com.ibm.servicestation.discovery.SensorProperties.SensorProperty;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.taddm.Activator;
import com.ibm.servicestation.taddm.sensors.common.certificates.TrustAllTrustManager;
import com.ibm.servicestation.taddm.sensors.common.connection.NetstatStatus;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.osgi.util.tracker.ServiceTracker;

/**
 * The Class HttpConnection.
 */
public class HttpConnection
{

    static final String COPYRIGHT = "Example Corp Confidential\n" + "Technical Support Appliance Version 2 Release 11 Modification 0\n" + "(C) Copyright Example Corp. 2011, 2022";

    private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    /**
     * Matches a script redirect to a numbered login page, such as top.location.href = "/2/Login"
     * with the quotes; queryWebService reuses the digits as the node index. The dots are
     * unescaped, so they match any character.
     */
    private static Pattern TS7700_LOGIN_PATTERN = Pattern.compile("top.location.href = \\\"/[0-9]+/Login\\\"");

    /**
     * Tried newest first by queryHttpsWebService; each name is also a key into tlsEneDis, so it
     * must match a key that isValidCredentials puts there.
     */
    public static final String[] TLS_PROTOCOLS =
    { "TLSv1.3", "TLSv1.2", "TLSv1.1", "TLSv1" };
    /**
     * Device-type tokens returned by queryWebService and compared with equals in testWebService;
     * the two methods must agree on them.
     */
    private final static String TS3100 = "TS3100";
    private final static String TS3200 = "TS3200";
    private final static String TS3310 = "TS3310";
    private final static String TS3500 = "TS3500";
    private final static String TS4500 = "TS4500";
    private final static String TS7700 = "TS7700";
    private final static String PALOALTO = "PaloAlto";
    private final static String VMWARE = "VMware";

    /**
     * Maps each TLS protocol name to its configured value; queryHttpsWebService uses a protocol
     * only when its value equals "enabled", ignoring case. Static, so all callers share it and
     * each isValidCredentials call overwrites it.
     */
    private static Map<String, String> tlsEneDis = new LinkedHashMap<String, String>();

    /**
     * Checks if is valid credentials.
     * 
     * @param user the user
     * @param password the password
     * @param ipAddress the ip address
     * @param portList
     * @return true, if is valid credentials
     */
    public static boolean isValidCredentials(String user, String password, String ipAddress, List<Integer> portList)
    {
        logger.info("isValidCredentials()");
        // Only the text true, ignoring case, switches to HTTP-only mode; null or any other value
        // leaves HTTPS allowed.
        boolean httpConnectionsOnly = false;
        SensorProperties props = new SensorProperties();

        String httpConnectionsOnlyString = props.getValueOf(SensorProperty.HTTP_CONNECTIONS_ONLY_PROPERTY);
        if ((httpConnectionsOnlyString != null) && (httpConnectionsOnlyString.equalsIgnoreCase("true")))
            httpConnectionsOnly = true;

        // Refreshes the per-protocol switches from the sensor properties on each call, before
        // queryHttpsWebService reads them further down.
        tlsEneDis.put("TLSv1",   props.getValueOf(SensorProperty.HTTPS_PORT_10));
        tlsEneDis.put("TLSv1.1", props.getValueOf(SensorProperty.HTTPS_PORT_11));
        tlsEneDis.put("TLSv1.2", props.getValueOf(SensorProperty.HTTPS_PORT_12));
        tlsEneDis.put("TLSv1.3", props.getValueOf(SensorProperty.HTTPS_PORT_13));

        logger.info("isValidCredentials() - ipAddress: " + ipAddress);

        // Ports watched for other traffic: 80 always, and 443 as well unless HTTP-only mode is on;
        // they are held as strings for NetstatStatus.isConnectionActive.
        ArrayList<String> testPorts = new ArrayList<String>();
        testPorts.add("80");
        
        if (!httpConnectionsOnly)
            testPorts.add("443");

        // wait until no active connection to the test ports is seen in three consecutive checks
        int successCount = 0;
        // Each pass checks once and then sleeps 15 seconds, and any active connection resets the
        // count, so the loop ends only after three quiet checks in a row, at least 45 seconds. For
        // example, quiet, quiet, active, quiet, quiet, quiet takes six passes, 90 seconds, and a
        // device that stays busy keeps the loop running.
        while (successCount < 3)
        {
            if (NetstatStatus.isConnectionActive(ipAddress, testPorts))
                successCount = 0;
            else
                successCount ++;

            sensorSleep(15);
        }
        // HTTPS is tried first, only when the caller lists port 443 and HTTP-only mode is off; a
        // failure here falls through to the HTTP attempt instead of returning.
        if (portList.contains(443) && !httpConnectionsOnly)
        {
            if (queryHttpsWebService(user, password, ipAddress))
            {
                logger.info("isValidCredentials() - credentials valid using HTTPS");
                return true;
            }
            logger.info("isValidCredentials() - credentials not valid using HTTPS");
        }

        // Port 80 is tried whether or not HTTP-only mode is on; with neither 80 nor 443 listed, or
        // with both attempts failing, the result is false.
        if (portList.contains(80))
        {
            if (queryHttpWebService(user, password, ipAddress))
            {
                logger.info("isValidCredentials() - credentials valid using HTTP");
                return true;
            }
            logger.info("isValidCredentials() - credentials not valid using HTTP");
        }

        return false;
    }

    /**
     * Query https web service.
     * 
     * @param user
     *            the user
     * @param password
     *            the password
     * @param ipAddress
     *            the ip address
     * @return true, if is https web service
     */
    private static boolean queryHttpsWebService(String user, String password, String ipAddress)
    {
        logger.info("queryHttpsWebService()");
        // Walks TLS_PROTOCOLS from TLSv1.3 down. A protocol is skipped when it is disabled or when
        // no device type is recognised with it. The first protocol that recognises a device
        // decides the result, so a failed credential test returns false without trying older
        // protocols.
        for(String tlsProtocol : TLS_PROTOCOLS)
        {
            // A fresh session for each protocol, because getPageContent can rewrite a session's
            // protocol and address when it follows redirects.
            HttpSession httpSession = new HttpSession(ipAddress, "https");

            //Check if TLS protocol is enabled or disabled
            if (tlsEneDis.get(tlsProtocol).equalsIgnoreCase("enabled")) 
            {
                logger.info("TLS Version: + " + tlsProtocol);

                // The trust manager and hostname verifier are installed before any page is
                // fetched; HttpsURLConnection's default verifier applies to every HTTPS connection
                // opened afterwards in the JVM, not only to this session.
                GenericHostNameVerifier hostNameVerifier = new GenericHostNameVerifier();
                TrustAllTrustManager.trustAllHttpsCertificates(tlsProtocol);
                HttpsURLConnection.setDefaultHostnameVerifier(hostNameVerifier);
                String deviceType = queryWebService(ipAddress, httpSession);
                if (deviceType != null)
                {
                    if (testWebService(deviceType, user, password, ipAddress, httpSession, tlsProtocol))
                    {
                        logger.debug("HTTPS Connection established using: " + tlsProtocol);
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Query http web service.
     * 
     * @param user
     *            the user
     * @param password
     *            the password
     * @param ipAddress
     *            the ip address
     * @return true, if is http web service
     */
    private static boolean queryHttpWebService(String user, String password, String ipAddress)
    {
        logger.info("queryHttpWebService()");
        // Single plain-HTTP attempt; testWebService receives null as tlsProtocol and passes it on
        // unchanged to the checkers that take one.
        HttpSession httpSession = new HttpSession(ipAddress, "http");
        String deviceType = queryWebService(ipAddress, httpSession);
        if ((deviceType != null) && (testWebService(deviceType, user, password, ipAddress, httpSession, null)))
        {
            logger.debug("HTTP Connection established");
            return true;
        }
        return false;
    }

    /**
     * Query the web service.
     * 
     * @param ipAddress
     *            the ip address
     * @param httpSession
     *            the http session
     * @return the string
     */
    private static String queryWebService(String ipAddress, HttpSession httpSession)
    {
        logger.info("queryWebService() - protocol: " + httpSession.getProtocol());

        // The root page comes first; null means the fetch threw or did not end in a 200 response,
        // and the device is treated as not reachable.
        String response = httpSession.getPageContent();
        if (response == null)
        {
            logger.warn("queryWebService() - unable to connect - " + ipAddress);
            return null;
        }

        // Markers are tested in this order and the first match decides, so a page carrying markers
        // of two families is classed by the earlier branch. Most branches confirm with a second
        // page and return null if it lacks the expected text, without falling through to later
        // branches.
        if (response.contains("location='login.ssi'"))
        {
            response = httpSession.getPageContent("/login.ssi");
            // Both tape library models are confirmed from the same login.ssi page by their model
            // name; a page naming neither returns null.
            if (response != null && response.contains("IBM") && response.contains("TS3100 Tape Library"))
            {
                logger.info("queryWebService() - Detected TS3100 Tape Library device");
                return TS3100;
            }
            else if (response != null && response.contains("IBM") && response.contains("TS3200 Tape Library"))
            {
                logger.info("queryWebService() - Detected TS3200 Tape Library device");
                return TS3200;
            }

            return null;
        }
        else if (response.contains("main_login.htm"))
        {
            response = httpSession.getPageContent("/main_login.htm");
            if (response != null && response.contains("<img src=\"images/ibm-prodname.png\" alt=\"IBM Total Storage\" title=\"IBM Total Storage\">"))
            {
                logger.info("queryWebService() - Detected TS3310 Tape Library device");
                return TS3310;
            }

            logger.warn("queryWebService() - unknown device - \"main_login.htm");
            return null;
        }
        else if (response.contains("whtm_index.htm") || response.contains("Force Connection"))
        {
            logger.info("queryWebService() - Detected TS3500 Tape Library device");
            return TS3500;
        }
        else if (response.contains("url=/web"))
        {
            response = httpSession.getPageContent("/web");
            if (response != null && response.contains("IBM") && response.contains("TS4500 Tape Library"))
            {
                logger.info("queryWebService() - Detected TS4500 Tape Library device");
                return TS4500;
            }

            logger.warn("queryWebService() - unknown device - url=/web");
            return null;
        }
        else if (response.toLowerCase().contains("paloalto") || response.toLowerCase().contains("palo alto") || response.toLowerCase().contains("_panorama_"))
        {
            response = httpSession.getPageContent("/api/");
            if (response != null && (response.toLowerCase().contains("paloalto") || response.toLowerCase().contains("palo alto") || response.toLowerCase().contains("_panorama_")))
            {
                logger.info("queryWebService() - Detected Palo Alto device");
                return PALOALTO;
            }

            logger.warn("queryWebService() - unknown device - /api/");
            return null;
        }
        else if (TS7700_LOGIN_PATTERN.matcher(response).find())
        {
            // The pattern is run again on a new matcher to pull out the matched text, since the
            // matcher used in the test above is not kept.
            Matcher loginMatcher = TS7700_LOGIN_PATTERN.matcher(response);
            loginMatcher.find();
            String loginPortion = loginMatcher.toMatchResult().group();

            // Takes the first run of digits in the matched text; for top.location.href =
            // "/2/Login" the node index is 2 and the next request is GET /2/Login.
            Pattern p = Pattern.compile("[0-9]+");
            Matcher nodeIndexMatcher = p.matcher(loginPortion);
            nodeIndexMatcher.find();
            String nodeIndex = nodeIndexMatcher.toMatchResult().group();

            response = httpSession.getPageContent("/" + nodeIndex + "/Login");
            if (response != null && response.contains("IBM TS7700"))
            {
                logger.info("queryWebService() - Detected TS7700 Tape Library device - node index: " + nodeIndex);
                return TS7700;
            }

            logger.warn("queryWebService() - unknown device - /" + nodeIndex + "/Login");
            return null;
        }
        else if (response.contains("VMware ESXi") || response.contains("VMware vSphere") || response.contains("esxUiApp"))
        {
            logger.info("queryWebService() - Detected VMware ESXi or VCenter device via login page");

            return VMWARE;
        }

        else if (response.contains("URL='/ui'"))
        {
            response = httpSession.getPageContent("/ui");
            if (response != null && response.contains("esxUiApp"))
            {
                logger.info("queryWebService() - Detected VMware ESXi or VCenter device via UI page");
                return VMWARE;
            }

            logger.warn("queryWebService() - unknown device - /ui");
            return null;
        }

        logger.warn("queryWebService() - Unknown type");
        return null;
    }

    /**
     * Test web service.
     * 
     * @param deviceType
     *            the device type
     * @param user
     *            the user
     * @param password
     *            the password
     * @param ipAddress
     *            the ip address
     * @param httpSession
     *            the http session
     * @return true, if is device valid
     */
    private static boolean testWebService(String deviceType, String user, String password, String ipAddress, HttpSession httpSession, String tlsProtocol)
    {
        logger.info("testWebService() - protocol: " + httpSession.getProtocol()+ "     TLS protocol: " + tlsProtocol);

        // Dispatches on the token from queryWebService. Only the TS3500, TS4500, Palo Alto, TS7700
        // and VMware checkers receive the TLS protocol; the TS3100/TS3200 and TS3310 checks get
        // just the credentials and address.
        if (deviceType.equals(TS3100) || deviceType.equals(TS3200))
        {
            return testTs3100Device(user, password, ipAddress);
        }
        else if (deviceType.equals(TS3310))
        {
             return testTs3310Device(user, password, ipAddress);
        }
        else if (deviceType.equals(TS3500))
        {
            return testTs3500Device(user, password, ipAddress, tlsProtocol);
        }
        else if (deviceType.equals(TS4500))
        {
            return testTs4500Device(user, password, ipAddress, tlsProtocol);
        }
        else if (deviceType.equals(PALOALTO))
        {
            return testPaloAltoDevice(user, password, ipAddress, tlsProtocol);
        }
        else if (deviceType.equals(TS7700))
        {
            // Passes the session's current protocol, which reflects any redirect followed during
            // detection and may differ from the scheme the session started with.
            return testTs7700Device(user, password, ipAddress, httpSession.getProtocol(), tlsProtocol);
        }
        else if (deviceType.equals(VMWARE))
        {
            return testVmwareDevice(user, password, ipAddress, tlsProtocol);
        }
         
        logger.warn("testWebService() - Unknown type: " + deviceType);
        return false;  
    }

    /**
     * Sleeps for a number of seconds.
     * @param seconds the number of seconds to sleep
     */
    private static void sensorSleep(int seconds)
    {
        try
        {
            // Seconds are turned into milliseconds in int arithmetic; an interruption just ends
            // this sleep early and the caller's loop carries on.
            Thread.sleep(seconds * 1000);
        }
        catch (InterruptedException e)
        {
        }
    }

    /**
     * Test ts3100 device.
     * 
     * @param user
     *            the user
     * @param password
     *            the password
     * @param ipAddress
     *            the ip address
     * @return true, if is device valid
     */
    private static boolean testTs3100Device(String user, String password, String ipAddress)
    {
        // Each test wrapper below returns its checker's verdict unchanged and only adds a log
        // line; this one serves both TS3100 and TS3200.
        if (Ts3100HttpConnection.isValidCredentials(user, password, ipAddress))
        {
            logger.debug("SUCCESS: Credentials valid for TS3100 tape library device");
            return true;
        }
        logger.debug("FAIL: Credentials not valid for TS3100 tape library device");
        return false;
    }

    /**
     * Test ts3310 device.
     * 
     * @param user
     *            the user
     * @param password
     *            the password
     * @param ipAddress
     *            the ip address
     * @return true, if is device valid
     */
    private static boolean testTs3310Device(String user, String password, String ipAddress)
    {
        if (Ts3310CliConnection.isValidCredentials(user, password, ipAddress))
        {
            logger.debug("SUCCESS: Credentials valid for TS3310 tape library device");
            return true;
        }
        logger.debug("FAIL: Credentials not valid for TS3310 tape library device");
        return false;
    }

    /**
     * Test ts3500 device.
     * 
     * @param user
     *            the user
     * @param password
     *            the password
     * @param ipAddress
     *            the ip address
     * @return true, if is device valid
     */
    private static boolean testTs3500Device(String user, String password, String ipAddress, String tlsProtocol)
    {
        if (Ts3500CliConnection.isValidCredentials(user, password, ipAddress, tlsProtocol))
        {
            logger.debug("SUCCESS: Credentials valid for TS3500 tape library device");
            return true;
        }
        logger.debug("FAIL: Credentials not valid for TS3500 tape library device");
        return false;
    }

    /**
     * Test ts4500 device.
     * 
     * @param user
     *            the user
     * @param password
     *            the password
     * @param ipAddress
     *            the ip address
     * @return true, if is device valid
     */
    private static boolean testTs4500Device(String user, String password, String ipAddress, String tlsProtocol)
    {
        if (Ts4500CliConnection.isValidCredentials(user, password, ipAddress, tlsProtocol))
        {
            logger.debug("SUCCESS: Credentials valid for TS4500 tape library device");
            return true;
        }
        logger.debug("FAIL: Credentials not valid for T4500 tape library device");
        return false;
    }

    /**
     * Test ts7700 device.
     * 
     * @param user
     *            the user
     * @param password
     *            the password
     * @param ipAddress
     *            the ip address
     * @param tlsProtocol
     *            the TLS protocol
     * @return true, if is device valid
     */
    private static boolean testTs7700Device(String user, String password, String ipAddress, String protocol, String tlsProtocol)
    {
        // Unlike the other checkers, this one also gets the session's URL scheme, so it can use
        // the scheme on which detection ended.
        if (Ts7700HttpConnection.isValidCredentials(user, password, ipAddress, protocol, tlsProtocol))
        {
            logger.debug("SUCCESS: Credentials valid for TS7700 tape library device");
            return true;
        }
        logger.debug("FAIL: Credentials not valid for TS7700 tape library device");
        return false;
    }

    /**
     * Test palo alto device.
     * 
     * @param user
     *            the user
     * @param password
     *            the password
     * @param ipAddress
     *            the ip address
     * @return true, if is device valid
     */
    private static boolean testPaloAltoDevice(String user, String password, String ipAddress, String tlsProtocol)
    {
        if (PaloAltoHttpConnection.isValidCredentials(user, password, ipAddress, tlsProtocol))
        {
            logger.debug("SUCCESS: Credentials valid for Palo Alto device");
            return true;
        }
        logger.debug("FAIL: Credentials not valid for Palo Alto device");
        return false;
    }

    /**
     * Test VMware device.
     * @param user
     *            the user
     * @param password
     *            the password
     * @param ipAddress
     *            the ip address
     * @param tlsProtocol
     *            the TLS protocol
     * @return true if the credentials are valid
     */
    private static boolean testVmwareDevice(String user, String password, String ipAddress, String tlsProtocol)
    {
        // The VMware check is looked up as an OSGi service through Activator's bundle context,
        // with no customizer; a tracker is opened and closed on every call rather than kept.
        ServiceTracker<IEsxiCredentialTest, IEsxiCredentialTest> st = new ServiceTracker<IEsxiCredentialTest, IEsxiCredentialTest>(
                Activator.getContext(), IEsxiCredentialTest.class.getName(), null);
        st.open();

        try
        {
            // getService gives null when no IEsxiCredentialTest service is registered; that case
            // is logged and falls through to the final false.
            IEsxiCredentialTest ct = st.getService();
            if (ct != null)
            {
                if (ct.verifyEsxiCredentials(user, password, ipAddress, tlsProtocol))
                {
                    logger.debug("SUCCESS: Credentials valid for VMware device");
                    return true;
                }
                else
                {
                    logger.debug("FAIL: Credentials not valid for VMware device");
                    return false;
                }
            }
            else
            {
                logger.error("IEsxiCredentialTest is null.");
            }
        }
        finally
        {
            // Closes the tracker on every exit path, both returns above included; an exception
            // from close is caught, so it cannot replace the method's result.
            try
            {
                st.close();
            }
            catch (Exception ex)
            {
                // do nothing
            }
        }

        // failed to find osgi service.  assume no valid credentials.
        return false;
    }
}
