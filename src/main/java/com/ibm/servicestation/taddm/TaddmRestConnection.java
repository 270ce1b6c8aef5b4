/*
 * Sends HTTP requests to a REST service using Basic authentication, timeouts read from
 * CollectionProperties and optional extra headers. Every request goes through open(), which builds
 * the path and query, adds feed=xml unless the caller sets feed, picks the body and content type,
 * sends the body, and throws IOException for any status other than 200. get, post, put and delete
 * read the reply as text through getString; getDoc parses it as XML; and getFile streams it to a
 * file and reports whether that file contains the extendedAttributes tag. Each of these
 * disconnects once the reply is consumed, while open() records the URL it built in lastRequestUrl.
 */
package com.ibm.servicestation.taddm;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.taddm.properties.CollectionProperties;
import com.ibm.servicestation.utils.XMLMemento;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.invoke.MethodHandles;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class TaddmRestConnection implements ITaddmConstants
{
    static final String COPYRIGHT = "Example Corp Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022"; //$NON-NLS-1$
    
    private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
    
    /**
     * Content type for every request except a POST with no body, which is sent form-encoded
     * instead.
     */
    private static final String TEXT_XML_TYPE = "text/xml; charset=UTF-8"; 
    private static final String FORM_URL_ENCODED_TYPE = "application/x-www-form-urlencoded";
    
    /**
     * Encode a map of query parameters into a query string.
     * 
     * @param sb String builder
     * @param params Map of parameters or null.
     * @return true if parameters are defined.
     */
    public static boolean encodeQuery(StringBuilder sb, Map<String, ?> params)
    {
        
        // No parameters: nothing is appended
        if (params == null || params.isEmpty())
            return false;

        try
        {
            // Pairs follow the map's key iteration order, and only values are URL-encoded while
            // keys are appended unchanged. A null value throws NullPointerException at toString.
            // Example: {a=1, b="x y"} appends "a=1&b=x+y".
            Set<String> keys = params.keySet();
            Iterator<String> ite = keys.iterator();
            
            if (ite.hasNext())
            {
                String key = ite.next();
                sb.append(key).append("=").append(URLEncoder.encode(params.get(key).toString(),"UTF-8"));
                while (ite.hasNext())
                {
                    key = ite.next();
                    sb.append("&").append(key).append("=").append(URLEncoder.encode(params.get(key).toString(),"UTF-8"));
                }
            }
        }
        catch (UnsupportedEncodingException e)
        {
            //UTF-8 encoding should always be available, but just in case...
            logger.debug("Exception occurred formating URI.",e);
        }
        
        // The true result tells open() that text was appended, so it must add "&" before the feed
        // parameter.
        return true;
    }
    
    /**
     * Reads the reply as UTF-8 and drops every line whose trimmed length is 0 or 1; each kept line
     * ends with "\n". Releasing the connection is left to the caller's disconnect.
     */
    private static String readString(HttpURLConnection conn) throws IOException
    {
        BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
        
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = rd.readLine()) != null)
        {
            // skip blank and single-character lines
            if (line.trim().length() > 1)
            {
                sb.append(line).append("\n");
            }
        }
        
        return sb.toString();
    }
    
    private static void writeContent(HttpURLConnection conn, String body) throws IOException
    {
        // Closing the writer flushes it, which is what actually pushes the buffered bytes to the
        // connection; any failure during close is ignored.
        OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
        try
        {
            out.write(body);
        }
        finally
        {
            try
            {
                out.close();
            }
            catch (Exception e)
            {
            }
        }
    }

    private static void writeContent(HttpURLConnection conn, XMLMemento memento) throws IOException
    {
        // Same as the String variant, but the memento serializes itself into the UTF-8 writer.
        OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
        try
        {
            memento.write(out);
        }
        finally
        {
            try
            {
                out.close();
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Copies the stream to the file in 4096-byte chunks, then reopens the file and scans it for
     * the extendedAttributes tag, returning whether the tag was found. The scan sits in the
     * finally block, so it also runs after a failed copy, on whatever had been written by then.
     */
    private static boolean writeTo(InputStream is, File file) throws IOException
    {
        // findWithinHorizon treats this as a regular expression, but it contains no
        // metacharacters, so it matches literally.
        String EXT_ATTRIBUTE_TAG = "<extendedAttributes>";
        boolean hasExtendedAttr = true;
    
        OutputStream fos = null;
        try
        {
            fos = new BufferedOutputStream(new FileOutputStream(file));
            int nbytes;
            byte[] buf = new byte[4096];
            
            while ((nbytes = is.read(buf)) != -1)
            {
                fos.write(buf, 0, nbytes);
            }
        }
        finally
        {
            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (Exception e)
                {
                }
            }
            
            // The file is reopened only after the output stream is closed, so the scan sees every
            // byte that was written; a horizon of 0 lets it search the whole file.
            FileInputStream fstream = new FileInputStream(file);
            Scanner s = new Scanner(fstream);
            if(null != s.findWithinHorizon(EXT_ATTRIBUTE_TAG, 0))
            {
                logger.trace("Extended Attr Found: " + file.getAbsolutePath());
            }
            else
            {
                hasExtendedAttr = false;
            }
            s.close();
        }
        
        return hasExtendedAttr;
    }
        
    /**
     * Sent as the feed query parameter on every request where the caller's parameters do not
     * already include feed.
     */
    private String feed_ = "xml";
    private String host_;
    /**
     * Overwritten by each call to open(), so when requests run concurrently it holds whichever URL
     * was built last.
     */
    private URL lastRequestUrl;
    private String password_;
    private int port_;
    private String username_;
    /**
     * Both timeouts are in milliseconds and come from CollectionProperties at construction;
     * HttpURLConnection treats 0 as no timeout.
     */
    private int readTmoMS_;
    private int connectTmoMS_;
    /**
     * Stays null until setHeader or setHeaders is called; these headers are applied after the
     * defaults in open(), so one with the same name replaces a default value.
     */
    private Map<String,String> headers_;
    
    //--------------------------------------------------------------------------
    /**
     * Creates a REST connection.
     * 
     * @param host is host name
     * @param port is port number
     * @param username is user name
     * @param password is password
     */
    public TaddmRestConnection(String host, int port, String username, String password)
    {
        host_ = host;
        port_ = port;
        username_ = username;
        password_ = password;
        
        CollectionProperties props = CollectionProperties.getInstance();
        readTmoMS_ = props.getReadTimeoutMS();
        connectTmoMS_ = props.getConnectTimeoutMS();
    }
    
    public String delete(String uri, Map<String, Object> params, Object requestBody) throws IOException
    {
        // With no body a real DELETE is sent; with a body the call becomes a POST carrying
        // delete=true. For example, a null map and a memento body give POST on the path with
        // "?delete=true&feed=xml" and the memento as the body.
        if (requestBody == null)
        {
            return getString(uri,params,requestBody,"DELETE");
        }
            
        // Emulate delete using post
        if (params == null)
        {
            params = new HashMap<String, Object>();
        }
        
        // This put goes into the caller's own map when one was passed, so that map keeps the
        // delete entry after the call.
        params.put("delete","true");
        return getString(uri, params, requestBody, "POST");
    }
    
    //--------------------------------------------------------------------------
    private String encodePassword(String auth) 
    {
        // Encodes the bytes in the platform default charset; for example "u:p" becomes "dTpw".
        return Base64.getEncoder().encodeToString(auth.getBytes());
    }
    
    private String encodePath(String uri) 
    {
        // Only spaces are escaped; every other character in the path is passed through unchanged,
        // so "/a b/c" becomes "/a%20b/c".
        return uri.replace(" ", "%20");
    }
    
    private String extractMessage(String s)
    {
        if(s != null) {
            // Takes the text of the first message element; the lazy group stops at the first
            // closing tag, and because dot does not match a line break, the element must sit on
            // one line. Otherwise the input is returned as it was.
            Pattern pattern = Pattern.compile("<message>(.*?)</message>");
            Matcher matcher = pattern.matcher(s);
            if(matcher.find() ) {
                s = matcher.group(1);
            }
        }
        return s;
    }
    
    public String get(String uri, Map<String,?> params) throws IOException
    {
        return getString(uri, params, null, "GET");
    }
    
    public int getConnectTimeoutMS() { return connectTmoMS_; }
    
    //--------------------------------------------------------------------------
    /**
     * Returns the contents of a URI as an XML document for the specified request.
     * 
     * @param uri
     * @param queryParams
     * @return The response data.
     * @throws SAXException
     * @throws IOException
     */
    public XMLMemento getDoc(String uri, Map<String,?> queryParams) throws IOException, SAXException
    {
        // The XML is parsed straight from the live stream, so parsing must finish before the
        // finally block disconnects.
        HttpURLConnection conn = null;
        try
        {
            conn = open(uri, queryParams, null, "GET");
            return XMLMemento.createReadRoot(new InputSource(conn.getInputStream()));
        }
        finally
        {
            if (conn != null)
                conn.disconnect();
        }
    }
    
    //--------------------------------------------------------------------------
    /**
     * Gets a file using the specified URI and query parameters and writes
     * the response to the given file.
     * 
     * @param uri The uri of the file to get.
     * @param queryParams
     * @param to
     * @return true if the written file contains extended attributes.
     * @throws IOException
     */
    public boolean getFile(String uri, Map<String, ?> queryParams, File to) throws IOException, SAXException
    {
        HttpURLConnection conn = null;
        try
        {
            conn = open(uri, queryParams, null, "GET");
            return writeTo(conn.getInputStream(), to);
        }
        finally
        {
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * Returns the same map the connection uses, so changes made through it affect later requests.
     */
    public Map<String, String> getHeaders() { return headers_; }
    
    /**
     * 
     * @return The last request URL served by this server connection.
     */
    public URL getLastRequestUrl()
    {
        return lastRequestUrl;
    }
    
    public String getQueryCompleteFlag(HttpURLConnection conn)
    {
        String pragma = conn.getHeaderField("Pragma");
        if(pragma != null) {
            Pattern pattern = Pattern.compile("\\s*+TADDMQueryComplete=\"(\\S+)\"");
            Matcher matcher = pattern.matcher(pragma);
            if(matcher.find() ) {
                return matcher.group(1);
            }
        }
        return "";
    }
    
    public int getReadTimeoutMS() { return readTmoMS_; }
    
    private String getString(String uri, Map<String, ?> queryParams, Object requestBody, String method) throws IOException
    {
        HttpURLConnection conn = null;
        try
        {
            conn = open(uri, queryParams, requestBody, method);
            // The whole reply is read into a String before the finally block disconnects, whatever
            // the outcome.
            return readString(conn);
        }
        finally
        {
            if (conn != null)
                conn.disconnect();
        }
    }
    
    public HttpURLConnection open(String uri, Map<String, ?> params, Object requestBody, String method) throws IOException
    {
        StringBuilder path = new StringBuilder();
        
        path.append(encodePath(uri));
        
        StringBuilder query = new StringBuilder();
        // encodeQuery returns false for a null or empty map, so for those maps no "&" separator is
        // added.
        boolean append = encodeQuery(query, params);
        
        // Examples: {depth=1} becomes "depth=1&feed=xml", and null becomes "feed=xml"; a
        // caller-supplied feed is left as it stands.
        if ((params == null) || !params.containsKey("feed"))
        {
            if (append) query.append("&");
            query.append("feed=").append(feed_);
        }
        
        String contentType = TEXT_XML_TYPE;
        // For a POST with no body, the query becomes a form-encoded body and the URL gets no query
        // string. In every other case the query is put in the URL, and any supplied body is sent
        // as text/xml, whatever the method.
        if ("POST".equalsIgnoreCase(method) && (requestBody == null))
        {
            contentType = FORM_URL_ENCODED_TYPE;
            requestBody = query.toString();
        }
        else
        {
            path.append("?").append(query.toString());
        }
        
        // The scheme here is plain http; nothing in this class builds an https URL.
        URL url = new URL("http", host_, port_, path.toString());
        lastRequestUrl = url;

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(getConnectTimeoutMS());
        conn.setReadTimeout(getReadTimeoutMS());
        conn.setRequestMethod(method.toUpperCase());
        conn.setAllowUserInteraction(false);
        // doOutput must be true before getOutputStream is called, or HttpURLConnection throws
        // ProtocolException, so it is set only when there is a body to write.
        conn.setDoOutput(requestBody != null);
        conn.setRequestProperty("Content-type", contentType);
        conn.setRequestProperty("accept", "text/xml");
        conn.setRequestProperty("authorization", "Basic "+encodePassword(username_+":"+password_));
        if (headers_ != null)
        {
            for (String key : headers_.keySet())
            {
                conn.setRequestProperty(key, headers_.get(key));
            }
        }
        // The body is written after connect, and getResponseCode below then completes the
        // exchange.
        conn.connect();
        
        // Only String and XMLMemento bodies are written.
        if (requestBody instanceof String)
        {
            writeContent(conn, (String)requestBody);
        }
        else if (requestBody instanceof XMLMemento)
        {
            writeContent(conn, (XMLMemento)requestBody);
        }
        
        String requestBodyString = null;
        // The body is turned into text only for logging, and a memento is serialized a second time
        // into the StringWriter for this.
        if (logger.isDebugEnabled() || logger.isTraceEnabled())
        {
            if (requestBody instanceof String)
            {
                requestBodyString = (String)requestBody;
            }
            else if (requestBody instanceof XMLMemento)
            {
                StringWriter stringWriter = new StringWriter();
                ((XMLMemento)requestBody).write(stringWriter);
                requestBodyString = stringWriter.toString();
            }
        }
        
        int code = conn.getResponseCode();    
        String msg = conn.getResponseMessage();
        
        // Only 200 counts as success; any other code, 201 and 204 included, ends in an
        // IOException. For example, a 404 with the message "Not Found" throws IOException("Not
        // Found").
        if (code == 200)
        {
            if (logger.isTraceEnabled())
            {
                logger.trace("REST call successful.  uri=" + url + "  request body=" + requestBodyString);
            }
        }
        else if (msg != null)
        {
            if (logger.isDebugEnabled() || logger.isTraceEnabled())
            {
                String errorString = null;
                
                // The error stream is read only when debug or trace logging is on, and only to add
                // it to the log line.
                if (conn.getErrorStream() != null)
                {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                    
                    StringBuilder stringBuilder = new StringBuilder();
    
                    String line;
                    while ((line = reader.readLine()) != null)
                    {
                        stringBuilder.append(line);
                    }
                    errorString = stringBuilder.toString();
                }
    
                logger.debug("REST call failed response.  uri=" + url + "  code=" + code + "  message=" + msg + "  error=" + errorString + "  request body=" + requestBodyString);
            }
                
            // The connection is released before the throw, because the caller never receives it on
            // failure.
            conn.disconnect();
            throw new IOException(extractMessage(msg));
        }
        else
        {
            if (logger.isDebugEnabled() || logger.isTraceEnabled())
            {
                logger.debug("REST call failed.  uri=" + url + "  code=" + code + "  request body=" + requestBodyString);
            }

            conn.disconnect();
            throw new IOException("REST call failed with: "+code);
        }
        
        // On success the connection is still open; whoever called open() must read the reply and
        // disconnect, as getString, getDoc and getFile do.
        return conn;
    }

    public String post(String uri, Map<String, ?> params) throws IOException
    {
        // No body is given, so open() moves the parameters into a form-encoded POST body.
        return getString(uri, params, null, "POST");
    }
    
    public String put(String uri, Map<String, ?> params, Object requestBody) throws IOException
    {
        return getString(uri, params, requestBody, "PUT");
    }
    
    public void setConnectTimeoutMS(int millis) { connectTmoMS_ = millis; }
    
    public void setHeader(String name, String value) 
    { 
        // The map is created on first use, and a null value removes that header instead of storing
        // null.
        if (headers_ == null)
            headers_ = new HashMap<String,String>();
        if (value == null)
            headers_.remove(name);
        else
            headers_.put(name, value); 
    }
    
    /**
     * Replaces the map reference itself; passing null turns the extra headers off.
     */
    public void setHeaders(Map<String,String> headers) { headers_ = headers; }
    
    /**
     * Takes milliseconds and affects only connections opened after the call.
     */
    public void setReadTimeout(int millis) { readTmoMS_ = millis; }
    
}
