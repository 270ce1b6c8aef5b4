/*
 * Tests a user's credentials against one address by trying SSH clients in a fixed sequence and
 * then Telnet, and remembers the port of the attempt that worked. authenticate picks the
 * SshV2CommandRunner or the JschCommandRunner depending on isNewSshKey, then falls back to
 * SshCommandRunner, then to SSHProtocol with the password only, and finally to Telnet. The three
 * command-runner attempts share testConnectionSsh, which tries the key file first and the password
 * second. getPortUsed reports the result of the latest successful authenticate call.
 */
package com.ibm.servicestation.taddm.credentials;

import com.collation.platform.model.topology.net.PortList;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.taddm.sensors.communications.CommandRunnerBase;
import com.ibm.servicestation.taddm.sensors.communications.JschCommandRunner;
import com.ibm.servicestation.taddm.sensors.communications.SshCommandRunner;
import com.ibm.servicestation.taddm.sensors.communications.SshV2CommandRunner;
import com.ibm.servicestation.taddm.sensors.communications.TelnetCommandRunner;
import com.ibm.tivoli.remoteaccess.SSHProtocol;

import java.lang.invoke.MethodHandles;

public class SshTelnetSession {
    static final String COPYRIGHT =
            "IBM Confidential\n" +
            "Technical Support Appliance Version 2 Release 11 Modification 0\n" +
            "(C) Copyright IBM Corp. 2011, 2022";

    // Obtain a suitably-configured logger
    private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
    /**
     * Used only by testSSHProtocol; the command runners are not given this value.
     */
    private int ssh_timeout = 120000;
    private String ipAddress_;

    /**
     * Stays null until authenticate succeeds, and a later failing call does not reset it, so it
     * still shows the earlier port.
     */
    private String portUsed_ = null;

    public SshTelnetSession(String ipAddress){
        ipAddress_ = ipAddress;
    }

    /**
     * Returns at the first attempt that succeeds, so each later step runs only if every earlier
     * one failed. Only one of the two SSHv2 runners is tried per call, chosen by isNewSshKey.
     */
    public boolean authenticate(PortList portList, String user,
            String password, String sshKeyFile, String authenticationType, boolean isNewSshKey) {
        logger.debug("authenticate - Try with SSHv2 connection...");
        if (isNewSshKey) {
            if (testConnectionSshv2(user, password, sshKeyFile, authenticationType)) {
                logger.debug("authenticate - ...SSHv2(sshj) succeeded.");
                portUsed_ = "22";
                return true;
            }
        } else {
            if (testConnectionJsch(user, password, sshKeyFile, authenticationType)) {
                logger.debug("authenticate - ...SSHv2(jsch) succeeded.");
                portUsed_ = "22";
                return true;
            }
        }
        logger.debug("authenticate - ...SSHv2 failed; SSHv1 will be attempted...");
        if (testConnectionSshv1(user, password, sshKeyFile, authenticationType)){
            logger.debug("authenticate - ...SSHv1 succeeded .");
            portUsed_ = "22";
            return true;
        }
        logger.debug("authenticate - ...SSHv1 failed; SSHProtocol will be attempted...");
        // This step ignores sshKeyFile and logs in with the password alone, so password must not
        // be null here.
        if (testSSHProtocol(user, password)) {
            logger.debug("authenticate - ...SSH succeeded with SSHProtocol.");
            portUsed_ = "22";
            return true;
        }

        logger.debug("authenticate - ...SSH failed with SSHProtocol. No more attempts will be made.");

        // Telnet is tried only when the caller's port list reports 23, so a closed port skips it
        // without a connection attempt.
        if (portList.contains(23)) {
            logger.debug("authenticate - Trying with Telnet (as port 23 is open)...");
            if (testConnectionTelnet(user, password)){
                logger.debug("authenticate - ...Telnet succeeded.");
                portUsed_ = "23";
                return true;
            }
            logger.debug("authenticate - ...Telnet failed");
        }
        return false;
    }
    
    public String getPortUsed() {
        return portUsed_;
    }

    /**
     * With a key file, the password serves as the key passphrase and the runner's password is
     * cleared. A password login follows when there is no key file, or when authenticationType is
     * "authType_default", even if the key login already worked. Either success makes the result
     * true. For example, a key file with "authType_default" whose key fails still gets a password
     * attempt, while any other type stops after the key. authenticationType must be non-null
     * whenever sshKeyFile is set.
     */
    private boolean testConnectionSsh(CommandRunnerBase cmdRunner, String user, String password, String sshKeyFile, String authenticationType) {
        boolean success = false;
        cmdRunner.setAddressString(ipAddress_);
        cmdRunner.setUser(user);
        if (sshKeyFile != null) {
            cmdRunner.setSshKeyFile(sshKeyFile);
            cmdRunner.setSshKeyPassphrase(password);
            cmdRunner.setPassword(null);
            try {
                cmdRunner.connect();
                logger.info("testConnectionSsh - SSH connection using SSH key successful for: " + ipAddress_);
                success = true;
            }
            catch (Exception e) {
                logger.error("testConnectionSsh - Unable to connect using SSH key", e);
            }
        }
        // The key settings are cleared so that this second connect relies on the password alone.
        if ((sshKeyFile == null) || ((sshKeyFile != null) && (authenticationType.equals("authType_default")))) {
            cmdRunner.setSshKeyFile(null);
            cmdRunner.setSshKeyPassphrase(null);
            cmdRunner.setPassword(password);
            try {
                cmdRunner.connect();
                logger.info("testConnectionSsh - SSH connection using uid / password successful for: " + ipAddress_);
                success = true;
            }
            catch (Exception e) {
                logger.error("testConnectionSsh - Unable to connect to SSH with uid / password", e);
            }
        }
    
        // Reached in every case, including when both connects failed, so the runner is always
        // closed before returning.
        cmdRunner.close();
        cmdRunner = null;
        return success;
    }

    private boolean testConnectionSshv1(String user, String password, String sshKeyFile, String authenticationType){
        logger.debug("testConnectionSshv1 - Try SSHv1 connection.");
        SshCommandRunner cmdRunner = new SshCommandRunner();
        return testConnectionSsh(cmdRunner, user, password, sshKeyFile, authenticationType);
    }

    private boolean testConnectionSshv2(String user, String password, String sshKeyFile, String authenticationType){
        logger.debug("testConnectionSshv2 - Try SSHv2 connection.");
        SshV2CommandRunner cmdRunner = new SshV2CommandRunner();
        return testConnectionSsh(cmdRunner, user, password, sshKeyFile, authenticationType);
    }

    private boolean testConnectionJsch(String user, String password, String sshKeyFile, String authenticationType){
        logger.debug("testConnectionJsch - Try SSHv2 connection.");
        JschCommandRunner cmdRunner = new JschCommandRunner();
        return testConnectionSsh(cmdRunner, user, password, sshKeyFile, authenticationType);
    }

    private boolean testConnectionTelnet(String user, String password) {
        boolean success = false;
        int rc;
        TelnetCommandRunner cmdRunner = new TelnetCommandRunner();
        cmdRunner.setAddressString(ipAddress_);
        cmdRunner.setUser(user);
        cmdRunner.setPassword(password);
        // These patterns decide when login and each command are finished. The shell prompt matches
        // a line ending in '#' or '$', a line ending in '>' with no '<', or ":\]".
        cmdRunner.setLoginPrompt("(Login: *$|login.*: *$|Username:*$|username: *$)");
        cmdRunner.setPrompt("(:\\\\]|^[^<]*>$|\\w*#$|\\w*\\$$)");
        try {
            cmdRunner.connect();
            logger.debug("testConnectionTelnet - before command run");
            // Success depends only on connect and both commands finishing without an exception;
            // the return codes are logged but not checked.
            rc = cmdRunner.runCommand("uname");
            logger.debug("testConnectionTelnet - after command run 1 - " + rc);
            rc = cmdRunner.runCommand("uname");
            logger.debug("testConnectionTelnet - after command run 2 - " + rc);
            success = true;
        }
        catch (Exception e) {
            logger.error("testConnectionTelnet - Unable to connect to Telnet - ", e);
        }
        cmdRunner.close();
        cmdRunner = null;
        return success;
    }

    private boolean testSSHProtocol(String user, String password) {
        // The password is turned into bytes with the platform default charset. beginSession
        // returning normally counts as success.
        SSHProtocol ssh = new SSHProtocol(user, password.getBytes(), ipAddress_);
        ssh.setTimeout(ssh_timeout);
        boolean success = false;
        try {
            logger.debug("testSSHProtocol - Trying SSH with SSHProtocol");
            ssh.beginSession();
            success = true;
            logger.info("testSSHProtocol - SSHProtocol is successful for: " + ipAddress_);
        }
        catch (Exception e) {
            logger.error("testSSHProtocol - Unable to connect to SSH with SSHProtocol", e);
        }
        return success;
    }
}
