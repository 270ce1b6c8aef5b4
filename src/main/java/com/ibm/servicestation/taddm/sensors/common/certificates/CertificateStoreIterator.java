/*
 * Turns a list of certificates into keystore files one at a time. Each call to next writes a fresh
 * JKS keystore that holds only the next certificate, stored under the host name as alias, and
 * returns the file path and password for it. All keystores go to the same path, so each next
 * overwrites the file written by the previous call, and a caller must use each result before
 * advancing. hasNext and next share the index, which only moves forward, and remove is not
 * supported.
 */
package com.ibm.servicestation.taddm.sensors.common.certificates;

import com.collation.platform.logger.LogFactory;
import com.collation.platform.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.invoke.MethodHandles;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Class that iterates over X509 certificates and writes individual keystore
 * files from the certificates.
 */
public class CertificateStoreIterator implements Iterator<KeyStoreInfo> {
     static final String COPYRIGHT =
       "IBM Confidential\n" +
       "Technical Support Appliance Version 2 Release 11 " +
       "Modification 0\n" +
       "(C) Copyright IBM Corp. 2011, 2022";

    private static final Class<?> MYCLASS = MethodHandles.lookup().lookupClass();
    private static final String MYCLASS_NAME = MYCLASS.getSimpleName();

    private static Logger LOG = LogFactory.getLogger(MYCLASS);

    private String host_;
    private String keyStoreFile_;
    private String keyStorePassword_;
    private List<Certificate> certificateList_ = new ArrayList<>();
    private int index_;

    public CertificateStoreIterator(List<Certificate> certificates,
            String host, String keyStoreFile, String keyStorePassword) {
        this.host_ = host;
        // The caller's list is kept by reference and replaces the empty list from the field
        // initializer, so changes made to it after construction change what hasNext and next see.
        this.certificateList_ = certificates;
        this.keyStoreFile_ = keyStoreFile;
        this.keyStorePassword_ = keyStorePassword;
        index_ = 0;
    }

    /**
     * Loading with null input gives an empty keystore. The certificate goes in under host_ as
     * alias, then the whole store is written over keyStoreFile_ with the given password. A new
     * file gets mode 644 through an external chmod that is started but not awaited. Any failure is
     * logged and rethrown.
     */
    public void createKeyStore(Certificate certificate) throws Exception {
        try {
            KeyStore ks = KeyStore.getInstance("JKS");
            // initialize it with a null array
            ks.load(null, null);
            // add the certificate under the host name
            ks.setCertificateEntry(host_, certificate);
            // store the keystore itself
            File f = new File(keyStoreFile_);
            if (!f.exists()) {
                f.createNewFile();
                String cmd = "chmod 644 " + f.getCanonicalPath();
                Runtime.getRuntime().exec(cmd);
            }
            try (FileOutputStream out = new FileOutputStream(keyStoreFile_)) {
                ks.store(out, keyStorePassword_
                        .toCharArray());
            }
        } catch (Exception e) {
            LOG.error(MYCLASS_NAME + ".createKeyStore() - Error occurred : "
                    + e);
            throw e;
        }
    }

    public boolean hasNext() {
        // Returns false only when index_ equals the list size, so an empty list gives false at
        // once.
        return index_ != certificateList_.size();
    }

    public KeyStoreInfo next() {
        if (hasNext()) {
            KeyStoreInfo keyStoreInfo = null;
            try {
                // The index advances before the keystore is written, so a certificate that fails
                // is skipped rather than retried. In that case next logs the error and returns
                // null, and the caller must check for null before using the result.
                createKeyStore(certificateList_.get(index_++));
                keyStoreInfo = new KeyStoreInfo(keyStoreFile_,
                        keyStorePassword_);
            } catch (Exception e) {
                LOG.error(MYCLASS_NAME + ".next() - Error occurred : " + e);
            }
            return keyStoreInfo;
        } else {
            throw new NoSuchElementException("There are no elements size = "
                    + certificateList_.size());
        }
    }

    public void remove() {
        throw new UnsupportedOperationException(
                "Remove operation is not supported for this iterator.");
    }
}
