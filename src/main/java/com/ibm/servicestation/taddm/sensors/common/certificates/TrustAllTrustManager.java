package com.ibm.servicestation.taddm.sensors.common.certificates;

import com.collation.platform.logger.LogFactory;
import com.collation.platform.logger.Logger;

import java.lang.invoke.MethodHandles;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * This class accepts all certificates.
 */
public class TrustAllTrustManager implements TrustManager, X509TrustManager {

	static final String COPYRIGHT = "Example Corp Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	private static final Class<?> MYCLASS = MethodHandles.lookup().lookupClass();
	private static final String MYCLASS_NAME = MYCLASS.getSimpleName();
	private static Logger LOG = LogFactory.getLogger(MYCLASS);

	public X509Certificate[] getAcceptedIssuers() {
		return null;
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		LOG.debug(MYCLASS_NAME + ".checkServerTrusted() - checkServerTrusted started");
		LOG.debug(MYCLASS_NAME + ".checkServerTrusted() - paramString: " + authType);
		// Returning without an exception accepts the chain. The loop only logs each certificate,
		// and a null chain throws NullPointerException here.
		for (X509Certificate x509Certificate : chain) {
			LOG.debug(MYCLASS_NAME + ".checkServerTrusted() - certificate: " + x509Certificate.toString());
		}
		LOG.debug(MYCLASS_NAME + ".checkServerTrusted() - checkServerTrusted finished");
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		LOG.debug(MYCLASS_NAME + ".checkClientTrusted() - checkClientTrusted started");
		LOG.debug(MYCLASS_NAME + ".checkClientTrusted() - paramString: " + authType);
		for (X509Certificate x509Certificate : chain) {
			LOG.debug(MYCLASS_NAME + "- certificate: " + x509Certificate.toString());
		}
		LOG.debug(MYCLASS_NAME + ".checkClientTrusted() - checkClientTrusted finished");
	}

	/**
	 * Trust all https certificates using a javax.net.ssl.SSLContext instance
	 * configured with TLS. Not required if we are not doing
	 * https calls.
	 */
	public static void trustAllHttpsCertificates() {
		trustAllHttpsCertificates("TLS");
	}

	/**
	 * Trust all https certificates using a javax.net.ssl.SSLContext instance
	 * configured with the specified algorithm. Not required if we are not
	 * doing https calls.
	 * 
	 * @param tlsProtocol The context algorithm to use; null (a page found over http) for "TLS"
	 */
	public static void trustAllHttpsCertificates(String tlsProtocol) {
		// Setup failures reach the caller as RuntimeException wrapping the cause.
		try {
			TrustManager[] trustManagers = new TrustManager[1];
			trustManagers[0] = new TrustAllTrustManager();
			// A null protocol falls back to "TLS". An unknown name raises
			// NoSuchAlgorithmException, which is rethrown unchecked below.
			SSLContext sslContext = SSLContext.getInstance(tlsProtocol != null ? tlsProtocol : "TLS");
			SSLSessionContext sslSessionContext = sslContext.getServerSessionContext();
			// A timeout of 0 means cached server-side sessions never expire. This only affects the
			// server session context, not client connections made through the factory.
			sslSessionContext.setSessionTimeout(0);
			// Null key managers and a null SecureRandom select the provider defaults, so only
			// trust checking is replaced.
			sslContext.init(null, trustManagers, null);
			// This sets the JVM-wide default, so every HttpsURLConnection created afterwards uses
			// this context. Connections created earlier keep their factory.
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
		} catch (KeyManagementException e) {
			throw new RuntimeException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		}
	}
}
