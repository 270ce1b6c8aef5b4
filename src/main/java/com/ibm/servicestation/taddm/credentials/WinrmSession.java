/*
 * Checks a user name and password against a WS-Management endpoint on port 5986 over HTTPS by
 * posting an Identify SOAP envelope with a Basic Authorization header. The three-argument
 * authenticate tries each entry of TLS_PROTOCOLS in turn through the four-argument version. That
 * version sets the JVM-wide default hostname verifier and calls
 * TrustAllTrustManager.trustAllHttpsCertificates for the chosen protocol, then sends the request
 * through requestIdentity and sendRequest. sendRequest returns the re-indented response body, or
 * null on any failure, and authenticate treats null as failure.
 */
package com.ibm.servicestation.taddm.credentials;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.taddm.sensors.common.certificates.GenericHostNameVerifier;
import com.ibm.servicestation.taddm.sensors.common.certificates.TrustAllTrustManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.invoke.MethodHandles;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.XMLConstants;
import javax.xml.bind.DatatypeConverter;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class WinrmSession
{

final static String COPYRIGHT = "Example Corp Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";
   private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/**
	 * The order sets preference, because the first protocol that authenticates stops the loop.
	 */
	public final static String[] TLS_PROTOCOLS = {"TLSv1.2","TLSv1.1","TLSv1"};
	
    /**
     * Returns false only after all three protocols fail, and each attempt repeats the whole HTTPS
     * request.
     */
    public boolean authenticate(String userName, String password, String ipAddress)
    {
    	boolean authenticated = false;
    	for (String tlsProtocol : TLS_PROTOCOLS){
    		authenticated = authenticate(userName, password, ipAddress, tlsProtocol );
    		if (authenticated){
    			logger.debug("connection established using: " + tlsProtocol);
    			break;
    		}
    	}
    	return authenticated;
    }
    
	
    public boolean authenticate(String userName, String password, String ipAddress, String tlsProtocol)
    {
       boolean connected = false;

       // create a hostname verifier and make it the default for HTTPS connections

			GenericHostNameVerifier hostNameVerifier = new GenericHostNameVerifier();
			TrustAllTrustManager.trustAllHttpsCertificates(tlsProtocol);
			// setDefaultHostnameVerifier is static, so it applies to every HttpsURLConnection
			// opened later in the JVM, not just this request.
			HttpsURLConnection.setDefaultHostnameVerifier(hostNameVerifier);

       String urlPath = "https://" + ipAddress + ":5986/wsman";
       String response = requestIdentity(urlPath, userName, password);
       if (response != null)
       {
          // This is a plain substring test on the re-indented text, so the element must appear on
          // one line with the vendor name right after the opening tag.
          if (response.contains("<wsmid:ProductVendor>Microsoft"))
          {
             connected = true;
          }
          else 
          {
             logger.debug("unexpected response: " + response);
          }

       }
       else 
       {
          logger.debug("null response received");
       }

       return connected;

    }
    
    public String requestIdentity(String urlPath, String userName, String password)
    {


       // Identify needs no selectors, so a wildcard ResourceURI is enough to make the endpoint
       // answer with its identity.
       String soapOutput = "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:wsen=\"http://schemas.xmlsoap.org/ws/2004/09/enumeration\" xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" xmlns:wsman=\"http://schemas.dmtf.org/wbem/wsman/1/wsman.xsd\" xmlns:wsmid=\"http://schemas.dmtf.org/wbem/wsman/identity/1/wsmanidentity.xsd\">\r\n" + 
       		"  <soap:Header>\r\n" + 
       		"    <wsman:ResourceURI>http://schemas.dmtf.org/wbem/wscim/1/*</wsman:ResourceURI>\r\n" + 
       		"  </soap:Header>\r\n" + 
       		"  <soap:Body>\r\n" + 
       		"    <wsmid:Identify/>\r\n" + 
       		"  </soap:Body>\r\n" + 
       		"</soap:Envelope>";


       return sendRequest(urlPath, userName, password, soapOutput);

    }

    private String sendRequest(String urlPath, String userName, String password, String soapOutput)
    {
       // Stays null if any step below throws, which is how callers detect failure.
       String response = null;

       HttpURLConnection connection = null;
 
       try {

          URL url = new URL(urlPath);
          connection = (HttpURLConnection) url.openConnection();

          // 2 * 60 * 1000 = 120000 ms, so a stalled read gives up after two minutes.
          connection.setReadTimeout(2 * 60 * 1000);
          connection.setDoOutput(true);
          connection.setRequestMethod("POST");
          connection.setRequestProperty("Accept", "*/*");
          String mangledCredential = basicAuthentication(userName, password);
          connection.addRequestProperty("Authorization", "Basic " + mangledCredential);
          connection.addRequestProperty("Content-Type", "application/soap+xml;charset=UTF-8");
                

          OutputStream out = connection.getOutputStream();
          out.write(soapOutput.getBytes());
  
          // getResponseCode completes the exchange, so the body must already be written. For codes
          // of 400 and up, for example 401 for bad credentials, getInputStream below throws and
          // the method returns null.
          int responseCode = connection.getResponseCode();
          logger.info("responseCode: " + responseCode);

          InputStream in = connection.getInputStream();
          StringBuilder sBuilder = new StringBuilder();
          String nextLine = null;
          // Rejoining with "\n" makes line endings uniform before the XML is parsed.
          BufferedReader br = new BufferedReader(new InputStreamReader(in));
          nextLine = br.readLine() ;
          while (nextLine != null) 
          {
             sBuilder.append(nextLine + "\n");
             nextLine = br.readLine();
          }
          br.close();

          // An identity transform re-serialises the body with two-space indentation. A body that
          // is not well-formed XML throws here and yields null.
          TransformerFactory transformerFactory = TransformerFactory.newInstance();
          // no external DTDs or entities are fetched while the response is parsed
          transformerFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
          Transformer transformer = transformerFactory.newTransformer();
          transformer.setOutputProperty("indent", "yes");
          transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

          Source xmlInput = new StreamSource(new StringReader(sBuilder.toString()));
          StringWriter stringWriter = new StringWriter();
          StreamResult xmlOutput = new StreamResult(stringWriter);
          transformer.transform(xmlInput, xmlOutput);
          response = stringWriter.toString();

          logger.debug("response: \n" + response);

          // Reached only on success, because a thrown exception skips straight to the catch.
          connection.disconnect();
          connection = null;
 
       } catch (Throwable t) 
       {
          logger.error("failure", t);
        }

       return response;
    }

    /**
     * The result is the base64 of "user:password" in UTF-8. For example "a:b" gives the bytes 61
     * 3A 62, which encode to "YTpi".
     */
    private String basicAuthentication(String user, String password){

        final String credential = user + ":" + password;
        String encodedCredential;
        try {
          encodedCredential = DatatypeConverter.printBase64Binary(credential.getBytes("UTF-8"));
        }
        catch (UnsupportedEncodingException e) {
          encodedCredential = null;
          logger.error("unable to encode");
        }

        return encodedCredential;

    }
    

}
