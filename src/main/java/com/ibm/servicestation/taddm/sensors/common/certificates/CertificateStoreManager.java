/*
 * Fetches the certificates a host presents on an HTTPS connection and hands them to a
 * CertificateStoreIterator, which writes each one into a keystore file. The constructor prepares a
 * per-sensor, per-host directory and fixes the keystore path. iterator() then connects, collects
 * the certificates still within their validity period, and builds the iterator over them. The
 * remaining methods check, describe or delete the keystore file at that path, which every keystore
 * the iterator writes shares.
 */
package com.ibm.servicestation.taddm.sensors.common.certificates;

import com.collation.platform.logger.LogFactory;
import com.collation.platform.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Class that loads the X509 certificates a host presents and provides an
 * iterator that writes individual keystore files from them.
 */
public class CertificateStoreManager implements Iterable<KeyStoreInfo> {
     static final String COPYRIGHT =
       "IBM Confidential\n" +
       "Technical Support Appliance Version 2 Release 11 " +
       "Modification 0\n" +
       "(C) Copyright IBM Corp. 2011, 2022";

    private static final Class<?> MYCLASS = MethodHandles.lookup().lookupClass();
    private static final String MYCLASS_NAME = MYCLASS.getSimpleName();

    private static Logger LOG = LogFactory.getLogger(MYCLASS);

    /**
     * Root of the directory tree; the constructor builds KEY_STORE_DIR/sensorName/host below it.
     */
    private static final String KEY_STORE_DIR = "/tmp/keystore";

    /**
     * Fixed password used for every keystore this class hands out; getKeyStorePassword and
     * getKeyStoreInfo also return it.
     */
    private final String KEY_STORE_PWD = "StorePassword";

    private String keyStoreFile_;

    private List<Certificate> certificateList_ = new ArrayList<>();

    private String host_;
    private String tlsProtocol_;

    public CertificateStoreManager(String host, String sensorName, String tlsProtocol)
            throws IOException {

        host_ = host;
        tlsProtocol_ = tlsProtocol;

        // setup the keystore directories and file name
        File f = new File(KEY_STORE_DIR);
        // Directories are created one level at a time with mkdir, so each step relies on the one
        // before it existing. Each new directory gets mode 755 through an external chmod that is
        // started but not awaited.
        if (!f.exists()) {
            f.mkdir();
            String cmd = "chmod 755 " + KEY_STORE_DIR;
            Runtime.getRuntime().exec(cmd);
        }

        String sensorNamePath = KEY_STORE_DIR + File.separator + sensorName;
        f = new File(sensorNamePath);
        if (!f.exists()) {
            f.mkdir();
            String cmd = "chmod 755 " + sensorNamePath;
            Runtime.getRuntime().exec(cmd);
        }

        String ipAddressPath = sensorNamePath + File.separator + host;
        f = new File(ipAddressPath);
        if (!f.exists()) {
            f.mkdir();
            String cmd = "chmod 755 " + ipAddressPath;
            Runtime.getRuntime().exec(cmd);
        }

        // For example, sensor name s1 and host hostA give KEY_STORE_DIR/s1/hostA/KeyStore_hostA.
        keyStoreFile_ = ipAddressPath + File.separator + "KeyStore_" + host;
    }

    /**
     * Each call fetches the certificates again and appends them to the same list the new iterator
     * reads; if the fetch fails, the iterator may have no elements.
     */
    public Iterator<KeyStoreInfo> iterator() {
        // need to build the list of X509 certificates
        loadServerCertificates();

        return new CertificateStoreIterator(certificateList_, host_,
                keyStoreFile_, KEY_STORE_PWD);
    }

    private void loadServerCertificates() {
        try {
            GenericHostNameVerifier hostNameVerifier = new GenericHostNameVerifier();
            URL url = new URL("https://" + host_);
            HttpsURLConnection connection = (HttpsURLConnection) url
                    .openConnection();
            connection.setSSLSocketFactory(
                    createCertificateCaptureContext().getSocketFactory());
            connection.setHostnameVerifier(hostNameVerifier);
            connection.connect();
            Certificate[] serverCertificates = connection
                    .getServerCertificates();
            for (Certificate certificate : serverCertificates) {
                if (certificate instanceof X509Certificate) {
                    X509Certificate x509cert = (X509Certificate) certificate;
                    // Will not add expired certificates.
                    x509cert.checkValidity();
                    certificateList_.add(certificate);
                }
            }
        } catch (Exception e) {
            LOG.error(MYCLASS_NAME
                    + ".loadServerCertificates() - Error occurred : " + e);
        }
    }

    /**
     * The trust manager's checks do nothing, so the handshake accepts whatever chain the server
     * sends. tlsProtocol_ must be a protocol name SSLContext knows; otherwise getInstance throws
     * and loadServerCertificates logs the error.
     */
    private SSLContext createCertificateCaptureContext() throws Exception {
        TrustManager[] trustManagers = new TrustManager[] { new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }

            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }
        } };
        SSLContext context = SSLContext.getInstance(tlsProtocol_);
        context.init(null, trustManagers, null);
        return context;
    }

    public boolean keyStoreExists() {
        File f = new File(getKeyStoreFile());
        return f.exists();
    }

    public String getKeyStoreFile() {
        return keyStoreFile_;
    }

    public String getKeyStorePassword() {
        return KEY_STORE_PWD;
    }

    public KeyStoreInfo getKeyStoreInfo() {
        return new KeyStoreInfo(keyStoreFile_, KEY_STORE_PWD);
    }

    /**
     * Returns false when the file does not exist or cannot be deleted.
     */
    public boolean removeKeyStore() {
        File f = new File(keyStoreFile_);
        return f.delete();
    }
}
