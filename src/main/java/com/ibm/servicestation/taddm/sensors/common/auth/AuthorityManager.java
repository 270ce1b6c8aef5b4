/*
 * Looks up the discovery credentials that the platform AuthManager holds for one IP address, and
 * filters them by name or by type. Every method starts with AuthManager.getAuth for the requested
 * credential class and address, then walks the result in list order. The two find methods return
 * the first credential whose name matches exactly, and the two list methods collect the names of
 * credentials that pass a password check. No state is kept between calls except the shared logger,
 * so the methods can be called in any order.
 */
package com.ibm.servicestation.taddm.sensors.common.auth;

import com.collation.platform.logger.LogFactory;
import com.collation.platform.logger.Logger;
import com.collation.platform.model.topology.net.IpAddress;
import com.collation.platform.security.auth.AuthManager;
import com.collation.platform.security.auth.CiscoAuth;
import com.collation.platform.security.auth.HostAuth;
import com.collation.platform.security.auth.WindowsHostAuth;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.List;

/**
 * This class will acquire authorities from the AuthManager
 */

public class AuthorityManager {
     static final String COPYRIGHT =
       "IBM Confidential\n" +
       "Technical Support Appliance Version 2 Release 11 " +
       "Modification 0\n" +
       "(C) Copyright IBM Corp. 2011, 2022";

    private static final Class<?> MYCLASS = MethodHandles.lookup().lookupClass();
    private static final String MYCLASS_NAME = MYCLASS.getSimpleName();

    private static Logger LOG = LogFactory.getLogger(MYCLASS);

    /**
     * Names are compared exactly and with case, and if two credentials share a name, the first one
     * in the list AuthManager returns wins. A null credentialName never matches. In that case, as
     * when no credential matches, the method logs an error and returns null.
     */
    public static CiscoAuth findCiscoAuth(IpAddress ip, String credentialName) {
        List<CiscoAuth> auths = AuthManager.getAuth(CiscoAuth.class, ip);
        for (int i = 0; i < auths.size(); i++) {
            final CiscoAuth auth = auths.get(i);
            if (auth.getName().equals(credentialName)) {
                return auth;
            }
        }
        LOG.error(MYCLASS_NAME
                + ".findCiscoAuth() - unable to find credential name from seed: "
                + credentialName);
        return null;
    }

    /**
     * Same search as findCiscoAuth, but over host credentials; callers must handle a null result,
     * which is also logged as an error.
     */
    public static HostAuth findHostAuth(IpAddress ip, String credentialName) {
        List<HostAuth> auths = AuthManager.getAuth(HostAuth.class, ip);
        for (int i = 0; i < auths.size(); i++) {
            final HostAuth auth = auths.get(i);
            if (auth.getName().equals(credentialName)) {
                return auth;
            }
        }
        LOG.error(MYCLASS_NAME
                + ".findHostAuth() - unable to find credential name from seed: "
                + credentialName);
        return null;
    }

    /**
     * This method will return a list of the credential names added to TADDM
     * for this discovery facility.
     * 
     * @return an ArrayList of credential names as Strings
     */
    public static ArrayList<String> getListOfCredentialNames(IpAddress ip) {
        final ArrayList<String> credentialNames = new ArrayList<String>();
        final List<HostAuth> auths = AuthManager.getAuth(HostAuth.class, ip);
        LOG.info(MYCLASS_NAME
                + ".getListOfCredentialNames() - AuthManager found "
                + auths.size() + " users");
        // The order of the tests matters: a credential whose password is blank, whitespace
        // included, is judged only by its auth type. So a blank-password credential of type
        // authType_pki is kept even if it is a Windows credential, while Windows credentials that
        // have a password are always skipped. For example, a key-based user with password "  " is
        // added, and a WindowsHostAuth with password "x" is skipped. Names are added in list order
        // and duplicates are kept.
        for (int i = 0; i < auths.size(); i++) {
            final HostAuth auth = auths.get(i);

            // a user without a password may still rely on public key
            // authentication, so empty passwords are not filtered out here
            if (auth.getPassword().trim().equals("")) {
                // there is no password
                if (auth.getAuthType().equals("authType_pki")) {
                    // it's ok
                    credentialNames.add(auth.getName());
                } else {
                    LOG.debug(MYCLASS_NAME
                            + ".getListOfCredentialNames() - Skipping HostAuth, "
                            + "no password for user " + auth.getName());
                }
            } else if (auth instanceof WindowsHostAuth) {
                LOG.warning(MYCLASS_NAME
                        + ".getListOfCredentialNames() - Skipping HostAuth, "
                        + "windows credential: " + auth.getName());
            } else {
                credentialNames.add(auth.getName());
            }
        }

        LOG.info("AuthorityManager.getListOfCredentialNames() - returning credential list: " +
            credentialNames.toString());
        return credentialNames;
    }

    /**
     * This method will return a list of the Windows credential names
     * for this discovery facility.
     * 
     * @return an ArrayList of credential names as Strings
     */
    public static ArrayList<String> getListOfWindowsCredentialNames(
            IpAddress ip) {
        final ArrayList<String> credentialNames = new ArrayList<String>();
        final List<WindowsHostAuth> auths = AuthManager.getAuth(
                WindowsHostAuth.class, ip);
        // Unlike getListOfCredentialNames, a blank password is always skipped here, with no
        // exception for key-based auth, and no count is logged.
        for (int i = 0; i < auths.size(); i++) {
            final HostAuth auth = auths.get(i);
            if (auth.getPassword().trim().equals("")) {
                LOG.debug(MYCLASS_NAME
                        + ".getListOfWindowsCredentialNames() - "
                        + "Skipping HostAuth, no password for user "
                        + auth.getName());
            } else {
                credentialNames.add(auth.getName());
            }
        }

        return credentialNames;
    }
}
