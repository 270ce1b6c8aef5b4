package com.ibm.servicestation.taddm.sensors.common.certificates;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * This class is used to override the check that the host name (IP address) must
 * match incoming URLs.
 */

public class GenericHostNameVerifier implements HostnameVerifier {
     static final String COPYRIGHT =
       "IBM Confidential\n" +
       "Technical Support Appliance Version 2 Release 11 " +
       "Modification 0\n" +
       "(C) Copyright IBM Corp. 2011, 2022";

    /**
     * Accepts every host name.
     * 
     * @param hostname
     * @param sslSession
     * @return always true
     */
    public boolean verify(String hostname, SSLSession sslSession) {
        return true;
    }
}
