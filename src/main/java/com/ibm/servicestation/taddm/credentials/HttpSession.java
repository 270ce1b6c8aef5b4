/*
 * Fetches the body of a page from a device's web server over HTTP or HTTPS, following up to five
 * redirects. The session holds a protocol and an address, and getPageContent builds each URL from
 * them. A redirect rewrites both fields, so later calls on the same session go where the last
 * redirect pointed, and getProtocol reports that scheme. A null result covers every failure: an
 * exception, a final status other than 200, an unusable Location header or too many redirects.
 */
package com.ibm.servicestation.taddm.credentials;

import com.ibm.servicestation.logging.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandles;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Class HttpSession.
 */
public class HttpSession
{
    static final String COPYRIGHT = "Example Corp Confidential\n" + "Technical Support Appliance Version 2 Release 11 Modification 0\n" + "(C) Copyright Example Corp. 2011, 2022";

    private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    /**
     * Host part of every URL, with an optional :port; after a redirect it holds the resolved
     * numeric address instead of the name in the Location header.
     */
    private String ipAddress_ = null;
    /**
     * URL scheme, such as http or https; replaced by the scheme of a followed redirect.
     */
    private String protocol_ = null;

    /**
     * Create instance of HttpSession
     * 
     * @param ipAddress
     * @param protocol
     */
    public HttpSession(String ipAddress, String protocol)
    {
        ipAddress_ = ipAddress;
        protocol_ = protocol;
    }

    /**
     * protocol://ipAddress
     * 
     * @return the web page contents
     */
    public String getPageContent()
    {
        return getPageContent("");
    }

    /**
     * protocol://ipAddress/[urlTarget]
     * 
     * @param urlTarget
     *            page to retrieve
     * @return the web page contents
     */
    public String getPageContent(String urlTarget)
    {
        String response = null;
        HttpURLConnection urlConnection = null;

        try
        {
            int redirectCount = 0;
            // Each pass sends one GET. A 200 returns the body; a 301, 302 or 303 with a usable
            // Location sets the next URL and loops; any other status breaks out with null. After
            // five redirects the loop ends and null is returned as well.
            while (redirectCount < 5)
            {
                // urlTarget is appended directly after the address, so it must be empty or begin
                // with a slash.
                URL url = new URL(protocol_ + "://" + ipAddress_ + urlTarget);
                urlConnection = (HttpURLConnection)url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setUseCaches(false);
                urlConnection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
                urlConnection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

                int responseCode = urlConnection.getResponseCode();
                logger.debug("getPageContent() - GET request - response code: " + responseCode);

                if (responseCode == HttpURLConnection.HTTP_OK)
                {
                    response = getResponse(urlConnection);
                    return response;
                }
                else
                {
                    if ((responseCode == HttpURLConnection.HTTP_MOVED_TEMP)
                            || (responseCode == HttpURLConnection.HTTP_MOVED_PERM)
                                    || (responseCode == HttpURLConnection.HTTP_SEE_OTHER))
                    {
                        // get redirect url from "location" header field
                        String urlString = urlConnection.getHeaderField("Location");

                        // A missing or empty Location ends the attempt with null, because response
                        // is still unset at this point.
                        if ((urlString == null) || (urlString.isEmpty()))
                        {
                            logger.error("getPageContent() - no redirect location provided");
                            return response;
                        }

                        logger.info("getPageContent() - using redirect location: " + urlString);

                        // repeat the loop with the new url
                        url = new URL(urlString);

                        // new URL above throws on a relative Location, and the outer catch turns
                        // that into null. For an absolute one, the scheme is taken as the text
                        // before the first colon, and the host as the text between // and the next
                        // slash or the end.
                        int protocolEndIndex = urlString.indexOf(":");
                        if (protocolEndIndex < 0)
                        {
                            logger.error("getPageContent() - unable to find protocol");
                            return response;
                        }

                        // parse out protocol
                        protocol_ = urlString.substring(0, protocolEndIndex);

                        int ipAddressStartIndex = urlString.indexOf("//");
                        if (ipAddressStartIndex < 0)
                        {
                            logger.error("getPageContent() - unable to find start of IP address");
                            return response;
                        }

                        // parse out IP address
                        ipAddressStartIndex += 2;

                        int ipAddressEndIndex = urlString.indexOf("/", ipAddressStartIndex);
                        if (ipAddressEndIndex < 0)
                            ipAddressEndIndex = urlString.length();

                        // Any :port is cut off before the host is resolved and is added back below
                        // from the parsed URL. For a Location with scheme https, a host name, port
                        // 8443 and path /ui/, protocol_ becomes https, ipAddress_ becomes the
                        // resolved address plus :8443, and urlTarget becomes /ui/.
                        ipAddress_ = urlString.substring(ipAddressStartIndex, ipAddressEndIndex).split(":")[0];

                        // lookup IP address; keep the port and the path of the redirect
                        try
                        {
                            ipAddress_ = InetAddress.getByName(ipAddress_).getHostAddress() + (url.getPort() < 0 ? "" : ":" + url.getPort());
                            // getFile keeps any query string along with the path.
                            urlTarget = url.getFile();
                            redirectCount++;
                            continue;
                        }
                        catch (UnknownHostException uhe)
                        {
                            logger.error("getPageContent() - unable to convert hostname to IP address: " + ipAddress_);
                            return response;
                        }
                    }
                }

                break;
            }
        }
        catch (Throwable t)
        {
            // Any error, including an unreachable host or a failure while reading the body, is
            // logged and leaves response null.
            logger.error("getPageContent() - cannot get response", t);
        }
        finally
        {
            // Disconnects the connection of the last request on every path, including the early
            // returns inside the loop.
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return response;
    }

    /**
     * @return the ipAddress_
     */
    public String getIpAddress()
    {
        return ipAddress_;
    }

    /**
     * @return the protocol_
     */
    public String getProtocol()
    {
        return protocol_;
    }

    /**
     * Get response
     * 
     * @param urlConnection
     * @return the web page contents
     * @throws IOException
     */
    private String getResponse(HttpURLConnection urlConnection) throws IOException
    {
        StringBuilder builder = new StringBuilder();
        // Lines are joined with no separator, so callers' marker searches see the page as one
        // line; the reader decodes with the platform default charset.
        BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
        String nextLine = br.readLine();
        while (nextLine != null)
        {
            builder.append(nextLine);
            nextLine = br.readLine();
        }

        br.close();

        String response = builder.toString();
        // The whole page body is written to the debug log.
        logger.debug("getResponse() - response: " + response);

        return response;
    }
}
