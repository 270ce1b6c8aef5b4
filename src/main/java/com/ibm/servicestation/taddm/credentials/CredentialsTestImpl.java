/*
 * Checks whether supplied credentials work against a remote host by actually trying to log in with
 * them. verifyCredentials first rejects null arguments and a missing key file, then scans the host
 * for open ports. It then walks through device-specific logins in a fixed order, or the Windows
 * logins (WinRM, then SMB), and returns true on the first one that succeeds. The SNMP methods open
 * a v1 or v3 session and treat an error-free reply to one GET as proof that the credentials work.
 * The dynamic variants skip the full scan, probe a single port check, and try only the matching
 * login path; VMware checks are handed to an OSGi service found through a ServiceTracker.
 */
package com.ibm.servicestation.taddm.credentials;

import com.collation.platform.model.topology.net.PortList;
import com.ibm.servicestation.credentials.ICredentialsTest;
import com.ibm.servicestation.credentials.IEsxiCredentialTest;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.taddm.Activator;
import com.ibm.servicestation.taddm.sensors.common.ScopeSetSshKeyManager;
import com.tivoli.snmp.SnmpAPI;
import com.tivoli.snmp.SnmpPDU;
import com.tivoli.snmp.SnmpSession;
import com.tivoli.snmp.SnmpV3Session;
import com.tivoli.snmp.UsmExtend;
import com.tivoli.snmp.data.OctetString;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.util.List;

import org.osgi.util.tracker.ServiceTracker;

/**
 * Holds no instance fields; every check creates its own connection and session objects on each
 * call.
 */
public class CredentialsTestImpl implements ICredentialsTest {

   static final String COPYRIGHT = "IBM Confidential\n" + "Technical Support Appliance"
            + " Version 2 Release 11 Modification 0\n" + "(C) Copyright IBM Corp. 2011, 2022";

    /**
     * The lookup class resolves to this class at runtime, so the logger name follows the class
     * without a hard-coded literal.
     */
    private final static Log logger = Log.getLog(
            MethodHandles.lookup().lookupClass());


    /**
     * Agent port handed to SnmpV3Session.open; the v1 test's SnmpSession.open call passes no port
     * at all.
     */
    private static int SNMP_PORT = 161;
    /**
     * Retry count and retry interval passed unchanged as the second and third arguments of
     * SnmpV3Session.open.
     */
    private static int SNMP_V3_RETRIES = 3;
    private static int SNMP_V3_RETRY_INTERVAL = 1000;
    /**
     * These settings are static but not final; they stay fixed only because nothing in this class
     * assigns them.
     */
    private static int SNMP_V3_MAX_MESSAGE_LENGTH = 1472;


    /**
     * Returns false for a null user, password, address or type, a key path that is not a regular
     * file, an empty port scan, an unknown type, or when every applicable login fails.
     * authenticationType is not checked and is only passed on to the SSH/Telnet attempt.
     */
    @Override
    public boolean verifyCredentials(String user, String password, String sshKeyPath,
            String ipAddress, String credentialType, 
            String authenticationType) {
        
        List<Integer> ports = null;
        
        // Password must be non-null even when a key file is supplied; an empty string passes this
        // check.
        if (null == user) {
            logger.error("Unable to verify credentials: user name is null.");
            return false;
        }
        if (null == password) {
            logger.error("Unable to verify credentials: password is null.");
            return false;
        }
        if (null == ipAddress) {
            logger.error("Unable to verify credentials: IP address is null.");
            return false;
        }
        
        // credentialType is compared with equals further down, so it must be non-null before any
        // branch is chosen.
        if (credentialType == null) {
            logger.error("Unable to verify credentials: key path is null.");
            return false;
        }
        
        logger.debug("Credentials will be verified (" + user + "@" + ipAddress + ", type: " + credentialType + ")...");
        
        //
        // Scan common ports to see if we should attempt to authenticate
        // if no ports are available, then the credentials test will fail
        //
        ports = PortScanUtils.getOpenPorts(ipAddress);
        
        //
        // Check for file existence
        // The SSH key is optional
        //
        if (null == sshKeyPath) {
            // A null key path is allowed: the SVC/V7000 test is then skipped and isNewSshKey stays
            // false for the SSH/Telnet attempt.
            logger.debug("An SSH Key file has not been provided.");
        }
        else {
            // isFile rejects both a missing path and a directory. Because the port scan already
            // ran above, a bad key path still costs one scan before returning false.
            File sshKeyFile = new File(sshKeyPath);
            if (!sshKeyFile.isFile()){
                logger.error("The SSH Key file does not exist ("+sshKeyPath+").");
                return false;
            }
            logger.debug("An SSH Key file has been provided. It exists.");
        }
        
        // Without open ports the credentials cannot be verified
        if (ports == null || ports.isEmpty()) {
            // No login of any kind is attempted when the scan yields null or an empty list,
            // whatever the credential type.
            logger.error("Credential could not be verified: no ports opened on IP address: "
                    + ipAddress);
            return false;
        } else {
            logger.debug("IP Address: " + ipAddress +
                    " has " + ports.size() + " open ports: " + ports.toString());

            //Dependent on credentialsType to test
            if (credentialType.equals("HostAuth")) {
                // Test the credentials against the appropriate service
                // DS6K and DS8K
                if (ports.contains(1750) || ports.contains(1751)) {
                    // Device tests run in a fixed order, and a failure only logs and falls
                    // through, so the first device that accepts wins. For example, with ports [22,
                    // 1750] the DS6K/DS8K CLI is tried first. The 2463, 7778, 3031 and HTTP tests
                    // are then skipped, SVC runs only if a key path was given, and SSH/Telnet runs
                    // last.
                    if (Ds6k8kCliConnection.isValidCredentials(ipAddress, user, password)) {
                        logger.debug("SUCCESS: Credentials valid for DS6K or DS8K storage device");
                        return true;
                    } else {
                        logger.debug("FAIL: Credentials not valid for DS6K or DS8K storage device");
                    }
                } else {
                    logger.debug("SKIPPING: Ports 1750 or 1751 not open");
                }
                // DS3K 4K 5K
                if (ports.contains(2463)) {
                    // Ds3k4k5kCliConnection accepts only the user names admin and monitor. It
                    // retries SMcli on network errors, so with its defaults this step can wait
                    // three times for 30 seconds each before falling through.
                    if (Ds3k4k5kCliConnection.isValidCredentials(ipAddress, user, password)) {
                        logger.debug("SUCCESS: Credentials valid for DS6K or DS8K storage device");
                        return true;
                    } else {
                        logger.debug("FAIL: Credentials not valid for DS6K or DS8K storage device");
                    }
                } else {
                    logger.debug("SKIPPING: Port 2463 not open");
                }
                // XIV
                if (ports.contains(7778)) {
                    if (XivCliConnection.isValidCredentials(ipAddress, user, password)) {
                        logger.debug("SUCCESS: Credentials valid for XIV storage device");
                        return true;
                    } else {
                        logger.debug("FAIL: Credentials not valid for XIV storage device");
                        // Continue with the remaining tests
                    }
                } else {
                    logger.debug("SKIPPING: Port 7778 not open");
                }
                // TS4300
                if (ports.contains(3031)) {
                    if (Ts4300HttpConnection.isValidCredentials(ipAddress, user, password)) {
                        logger.debug("SUCCESS: Credentials valid for TS4300 storage device");
                        return true;
                    } else {
                        logger.debug("FAIL: Credentials not valid for TS4300 storage device");
                        // Continue with the remaining tests
                    }
                } else {
                    logger.debug("SKIPPING: Port 3031 not open");
                }
                // HTTP based API
                if (ports.contains(443) || ports.contains(80)) {
                    // Either port 443 or port 80 is enough to try this test, and the whole scanned
                    // port list is passed rather than the matched port. This check writes no log
                    // line of its own.
                    if (HttpConnection.isValidCredentials(user, password, ipAddress, ports)) {
                        return true;
                    }
                }
                // onto SVC test
                if (sshKeyPath != null) {
                    // SVC/V7000 is attempted only with a key file; the password is passed along
                    // with it.
                    if (SvcAndV7000Connection.isValidCredentials(user, ipAddress, sshKeyPath,
                            password)) {
                        logger.debug(
                                "SUCCESS: Credentials valid for SVC or V7000 (using SSH Private Key)");
                        return true;
                    } else {
                        logger.debug(
                                "FAIL: Credentials not valid for SVC or V7000 (using SSH Private Key)");
                        // We don't return false here because if one option fails, maybe the other
                        // will succeed
                    }
                }else {
                    logger.debug("SVC and V7000 (with SSH Private Key) test: skipped.");
                }
                
                // For the last test, SSH Return false if this fails, since this is the
                // last option and it fails, then the credential really is not valid for this
                // target
                SshTelnetSession session = new SshTelnetSession(ipAddress);
                // SshTelnetSession takes a PortList, so every scanned port is copied into one
                // rather than offering only a single port.
                PortList portList = new PortList();
                portList.addAll(ports);
                boolean isNewSshKey = false;
                if (null != sshKeyPath) {
                    // The key file was already confirmed to exist above; the ED25519 result is
                    // handed to authenticate together with the path.
                    isNewSshKey = ScopeSetSshKeyManager.isED25519Key(new File(sshKeyPath));
                }
                // This is the last HostAuth option; if it fails, control falls through to the
                // shared return false.
                if (session.authenticate(portList, user, password, sshKeyPath, authenticationType, isNewSshKey)) {
                    logger.debug("SUCCESS: Credentials valid using SSH or TELNET");
                    return true;
                } else {
                    logger.debug("FAIL: Credentials not valid using SSH or TELNET");
                }
            } else if (credentialType.equals("WindowsHostAuth")) {
            	// Windows logins depend only on ports 5986 and 445. With neither port open, the
            	// method reaches return false without any login attempt, and this type never falls
            	// back to SSH.
            	if (ports.contains(5986)) {
                    WinrmSession session = new WinrmSession();
                    if (session.authenticate(user, password, ipAddress)) {
                        logger.debug("SUCCESS: Credentials valid for Windows using WINRM");
                        return true;
                    } else {
                        logger.debug("FAIL: Credentials not valid for Windows using WINRM");
                        // We don't return false here because if one option fails, maybe the other
                        // will succeed
                    }
            	}
            	if (ports.contains(445)) {
            		WindowsSession session = new WindowsSession();
                    // The result is stored first so that endSession runs before it is examined,
                    // whether or not the login succeeded.
                    boolean verified = session.authenticate(user, password, ipAddress);
                    session.endSession();
                    if (verified) {
                        logger.debug("SUCCESS: Credentials valid for Windows using SMB");
                        return true;
                    }else {
                        logger.debug("FAIL: Credentials not valid for Windows using SMB");
                    }
            	}
            } else {
                // Type names are matched case-sensitively, so any other value, such as hostauth,
                // ends up here.
                logger.error("Credentials could not be verified: unsupported type ("
                        + credentialType + ").");
            }

            // Shared result for every branch that did not already return true.
            return false;
        }
    }

    /**
     * Sends one GET for a fixed OID, using the given community as the read community and an empty
     * write community. Any reply whose errorStatus is 0 counts as valid. Every exception,
     * including one caused by a null reply at the errorStatus read, is caught as Throwable and
     * becomes false.
     */
    @Override
    public boolean testSnmpV1Credentials(String communityString, String ipAddress) {
        boolean result = false;

        try {
            SnmpAPI.initialize(-1);
            String writeCommunity = "";
            SnmpSession session = SnmpSession.open(ipAddress, communityString, writeCommunity);

            SnmpPDU get = session.makePDU();
            get.operation = 0;
            String oid = ".1.3.6.1.2.1.1.1.0";
            get.addVarBind(oid);

            SnmpPDU rsp = session.send(get);
            if (rsp.errorStatus == 0) {
                result = true;
            }
        } catch (Throwable t) {
            logger.error("CredentialsTestImpl - Error accessing SNMP support", t);
        }

        // Logged at error level for both a rejected request and an exception, so a failure caused
        // by an exception produces two error entries.
        if (!result) {
            logger.error("CredentialsTestImpl - Entered community string not valid on IP address: "
                    + ipAddress);
        } else {
            logger.debug("CredentialsTestImpl - Test credentials of SNMP community string is successful");
        }

        return result;
    }


    /**
     * Before any network traffic, checks that the protocol and passwords fit together: None allows
     * neither an authentication nor a privacy password, while MD5 and SHA require an
     * authentication password. It then opens a session with or without privacy and sends the same
     * single GET as the v1 test. A null authenticationProtocol throws inside the try block and is
     * reported as false.
     */
    @Override
    public boolean testSnmpV3Credentials(String userName, String password,
            String privatePassword, String authenticationProtocol, String ipAddress) {
        boolean result = false;

        try {
            int authorizationType;
            SnmpV3Session v3Session;

            SnmpAPI.initialize(-1);

            // Check for valid authorizationType
            if (authenticationProtocol.equals("None")) {
                // These codes are passed as authorizationType to SnmpV3Session.open: 0 for None, 1
                // for MD5, 2 for SHA. The names are case-sensitive.
                authorizationType = 0;
            } else if (authenticationProtocol.equals("MD5")) {
                authorizationType = 1;
            } else if (authenticationProtocol.equals("SHA")) {
                authorizationType = 2;
            } else {
                logger.error("INCORRECT PARAMETER: Unsupported authorization type: " + authenticationProtocol);
                return false;
            }

            // Check for valid authentication password
            String passwordParm = null;
            // Passwords are trimmed, so a password made only of spaces counts as absent; for
            // example, MD5 with a password of spaces is rejected in the else branch.
            if (null != password && password.trim().length() > 0) {
                passwordParm = password.trim();
                // Authentication Type must either be MD5 or SHA if an authentication password is set
                if (authenticationProtocol.equals("None")) {
                    logger.error("INCORRECT PARAMETERS: Authorization type none with authentication password");
                    return false;
                }
            } else {
                // If no authentication password then Auth Type must be none
                if (!authenticationProtocol.equals("None")) {
                    logger.error("INCORRECT PARAMETERS: Authorization type with missing authentication password");
                    return false;
                }
                // passwordParm stays null;
            }

            // Check for valid private password
            String privatePasswordParm = null;
            // A privacy password needs MD5 or SHA here, and those already required an
            // authentication password above, so privacy without authentication can never reach the
            // session open.
            if (null != privatePassword && privatePassword.trim().length() > 0) {
                privatePasswordParm = privatePassword.trim();
                if (authenticationProtocol.equals("None")) {
                    logger.error("Authorization type none with private password");
                    return false;
                }
            }

            // Runs before either session variant is opened, so both start after the same
            // per-user-name cleanup.
            UsmExtend.clearUser(userName);

            // Open the V3 session according to values checked above
            if (null == privatePasswordParm) {
                // Session without encryption
                int protocol;
                // Security protocol 1 means no authentication and 2 means authentication without
                // privacy; the privacy branch uses 3. For example, SHA without a privacy password
                // gives protocol 2 and authorizationType 2.
                if (authorizationType == 0) {
                    protocol = 1;
                } else {
                    protocol = 2;
                }

                // Retries, interval, port and message length all come from the static settings
                // above.
                v3Session = SnmpV3Session.open(ipAddress, SNMP_V3_RETRIES, SNMP_V3_RETRY_INTERVAL,
                        SNMP_PORT, SNMP_V3_MAX_MESSAGE_LENGTH, protocol, // security protocol
                        new OctetString(""), // context engine ID
                        new OctetString(""), // context name
                        userName, // security name
                        passwordParm, // password
                        new OctetString(""), // localization key
                        new OctetString(""), // privacy localization key
                        false,
                        authorizationType, 0, true);

            } else {
                // Session with encryption
                v3Session = SnmpV3Session.open(ipAddress, SNMP_V3_RETRIES, SNMP_V3_RETRY_INTERVAL,
                        SNMP_PORT, SNMP_V3_MAX_MESSAGE_LENGTH, 3, // security protocol
                        new OctetString(""), // context engine ID
                        new OctetString(""), // context name
                        userName, // security name
                        passwordParm, // password
                        privatePasswordParm, // privacy password
                        authorizationType, 1, true);
            }

            // Same single GET as the v1 test; success again means only that the reply has
            // errorStatus 0.
            SnmpPDU get = v3Session.makePDU();
            get.operation = 0;
            String oid = ".1.3.6.1.2.1.1.1.0";
            get.addVarBind(oid);

            SnmpPDU rsp = v3Session.send(get);
            if (rsp.errorStatus == 0) {
                result = true;
            }
        } catch (Throwable t) {
            logger.error("CredentialsTestImpl - Error accessing SNMPv3 support", t);
        }

        if (!result) {
            logger.error("CredentialsTestImpl - Entered credentials not valid on IP address: "
                    + ipAddress);
        } else {
            logger.debug("CredentialsTestImpl - Test credentials for SNMPv3 is successful");
        }

        return result;
    }
    
    /**
     * A narrower form of the HostAuth path with the same null and key-file checks, so the password
     * must be non-null even for key login. Instead of a full port scan it runs one testOpenPortSsh
     * probe, then makes a single SshTelnetSession attempt offered only port 22.
     */
    @Override
    public boolean verifyDynamicSshCredentials(String userName, String password, String sshKeyPath, String ipAddress,
            String authenticationType) {

        if (null == userName) {
            logger.error("verifyDynamicSshCredentials() - Unable to verify credentials: user name is null.");
            return false;
        }
        if (null == password) {
            logger.error("verifyDynamicSshCredentials() - Unable to verify credentials: password is null.");
            return false;
        }
        if (null == ipAddress) {
            logger.error("verifyDynamicSshCredentials() - Unable to verify credentials: IP address is null.");
            return false;
        }
        
        //
        // Check for file existence
        // The possibility of a null SSHKey exists for password based SSH
        //
        if (null == sshKeyPath) {
            logger.debug("verifyDynamicSshCredentials() - An SSH Key file has not been provided.");
        }
        else {
            File sshKeyFile = new File(sshKeyPath);
            if (!sshKeyFile.isFile()){
                logger.error("verifyDynamicSshCredentials() - The SSH Key file does not exist ("+sshKeyPath+").");
                return false;
            }
            logger.debug("verifyDynamicSshCredentials() - An SSH Key file has been provided. It exists.");
        }

        // Returns false before any login when the probe fails; this is logged at warn rather than
        // error level.
        if (false == PortScanUtils.testOpenPortSsh(ipAddress)) {
            logger.warn("verifyDynamicSshCredentials() - SSH port not open");
            return false;
        }
        
        SshTelnetSession session = new SshTelnetSession(ipAddress);
        PortList portList = new PortList();
        // Only 22 is placed in the list, so no other port is offered to the session.
        portList.add(22);
        boolean isNewSshKey = false;
        if (null != sshKeyPath) {
            isNewSshKey = ScopeSetSshKeyManager.isED25519Key(new File(sshKeyPath));
        }
        if (session.authenticate(portList, userName, password, sshKeyPath, authenticationType, isNewSshKey)) {
            logger.debug("SUCCESS: Credentials valid using SSH");
            return true;
        } else {
            logger.debug("FAIL: Credentials not valid using SSH");
        }
        
        return false;
    }
    
    /**
     * Unlike the WindowsHostAuth branch, this does not choose logins by open port. Once the
     * testOpenPortWindows probe passes, it always tries WinRM and, if that fails, SMB.
     */
    @Override
    public boolean verifyDynamicWindowsCredentials(String userName, String password,
            String ipAddress) {
        if (null == userName) {
            logger.error("verifyDynamicWindowsCredentials() - Unable to verify credentials: user name is null.");
            return false;
        }
        if (null == password) {
            logger.error("verifyDynamicWindowsCredentials() - Unable to verify credentials: password is null.");
            return false;
        }
        if (null == ipAddress) {
            logger.error("verifyDynamicWindowsCredentials() - Unable to verify credentials: IP address is null.");
            return false;
        }
        
        if (false == PortScanUtils.testOpenPortWindows(ipAddress)) {
            logger.warn("verifyDynamicWindowsCredentials() - HTTPS port not open");
            return false;
        }

        WinrmSession winrmSession = new WinrmSession();
        if (winrmSession.authenticate(userName, password, ipAddress)) {
            logger.debug("SUCCESS: Credentials valid for Windows using WINRM");
            return true;
        }
        logger.debug("FAIL: Credentials not valid for Windows using WINRM");
        
        // endSession runs before the stored result is examined, in the same order as in
        // verifyCredentials.
        WindowsSession smbSession = new WindowsSession();
        boolean verified = smbSession.authenticate(userName, password, ipAddress);
        smbSession.endSession();
        if (verified) {
            logger.debug("SUCCESS: Credentials valid for Windows using SMB");
            return true;
        }
        logger.debug("FAIL: Credentials not valid for Windows using SMB");
        
        return false;
    }
    
    /**
     * Hands the real check to an IEsxiCredentialTest OSGi service. The tracker has no customizer
     * and is opened, queried once and closed on every call, so the service is looked up fresh each
     * time. A missing service gives false and an error log.
     */
    @Override
    public boolean verifyDynamicVmwareCredentials(String userName, String password, String ipAddress) {
        if (null == userName) {
            logger.error("verifyDynamicVmwareCredentials() - Unable to verify credentials: user name is null.");
            return false;
        }
        if (null == password) {
            logger.error("verifyDynamicVmwareCredentials() - Unable to verify credentials: password is null.");
            return false;
        }
        if (null == ipAddress) {
            logger.error("verifyDynamicVmwareCredentials() - Unable to verify credentials: IP address is null.");
            return false;
        }
        
        if (false == PortScanUtils.testOpenPortHttps(ipAddress)) {
            logger.warn("verifyDynamicVmwareCredentials() - HTTPS port not open");
            return false;
        }
        
        ServiceTracker<IEsxiCredentialTest, IEsxiCredentialTest> serviceTracker = 
                new ServiceTracker<IEsxiCredentialTest, IEsxiCredentialTest>(
                        Activator.getContext(),
                        IEsxiCredentialTest.class.getName(), 
                        null);

        // open must come before getService; an unopened tracker holds no services and getService
        // returns null.
        serviceTracker.open();
        try {
            IEsxiCredentialTest esxiCrdentialTest = serviceTracker.getService();
            if (null != esxiCrdentialTest) {
             if (esxiCrdentialTest.verifyEsxiCredentials(userName, password, ipAddress, null)) {
                 logger.debug("SUCCESS: Credentials valid for VMware device");
                 return true;
             }
             logger.debug("FAIL: Credentials not valid for WMware device");
            } else {
                logger.error("verifyDynamicVmwareCredentials() - IEsxiCredentialTest is null.");
            }

        } finally {
            try {
                // Exceptions from close are ignored so that they cannot replace a result already
                // returned from the try block.
                serviceTracker.close();
            } catch (Exception e) {
            }
        }
        
        return false;
    }
}
