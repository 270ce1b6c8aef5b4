package com.ibm.servicestation.taddm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Credential tests through the registered ICredentialsTest service against the device stand-ins and the
 * real peers on 127.0.0.1 (stubs/devices/devices.properties holds their users and passwords). A host
 * authentication test that reaches the web ports first waits until no connection to them is left (one or
 * two minutes each), so only some web devices are tried here.
 */
public class CredentialsIT {

	private static final Path SETTINGS = Paths.get("/etc/stubs-devices/devices.properties");

	private static final String KEYS = "/etc/stubs-devices/keys/";

	private static EquinoxConsole console;

	@BeforeClass
	public static void start() throws Exception {
		// One console serves the whole class, and the service is kept in $c.
		console = new EquinoxConsole();
		console.run("c = $.context getService ($.context getServiceReference "
				+ "com.ibm.servicestation.credentials.ICredentialsTest) ; echo ok");
	}

	@AfterClass
	public static void stop() throws Exception {
		// Clears the web ports so later tests find no web device there.
		webDevice("none");
		console.close();
	}

	/** Makes the web pages on ports 80 and 443 those of the named device. */
	private static void webDevice(String device) throws Exception {
		String settings = new String(Files.readAllBytes(SETTINGS), "UTF-8");
		// (?m) makes ^ and $ match at each line, so only the web.device line changes. When that
		// line is missing, nothing changes.
		Files.write(SETTINGS, settings.replaceAll("(?m)^web\\.device=.*$", "web.device=" + device).getBytes("UTF-8"));
	}

	/** Calls the service method with the arguments and checks its answer. */
	private static void check(boolean expected, String call) throws Exception {
		String out = console.run("$c " + call).trim();
		// Only the end of the output is compared, so anything printed before the result does not
		// matter.
		assertTrue(call + "\n" + out, out.endsWith(String.valueOf(expected)));
	}

	private static void hostAuth(boolean expected, String user, String password, String key) throws Exception {
		// "$null" passes a null key file. The address, the authentication class and the auth type
		// follow it.
		check(expected, "verifyCredentials " + user + " " + password + " " + key + " 127.0.0.1 HostAuth authType_default");
	}

	@Test
	public void storageClisAndTs4300() throws Exception {
		// No web device answers, so only the command-line devices can accept these logins.
		webDevice("none");
		hostAuth(true, "dsadmin", "Ds8k-pass1", "$null");
		hostAuth(true, "admin", "Ds5k-pass1", "$null");
		hostAuth(true, "xivadmin", "Xiv-pass1", "$null");
		hostAuth(true, "ts4300admin", "Ts4300-pass1", "$null");
		// every test refuses it, down to SSH and Telnet
		hostAuth(false, "dsadmin", "wrong-pass", "$null");
		// an address the port scan cannot look up
		check(false, "verifyCredentials dsadmin Ds8k-pass1 $null '[127.0.0.1' HostAuth authType_default");
	}

	@Test
	public void webDevices() throws Exception {
		// a login form (TS3100), a CLI jar run as taddmusr (TS3500) and an XML API key (Palo Alto)
		webDevice("ts3100");
		hostAuth(true, "Admin", "Ts3100-pass1", "$null");
		webDevice("ts3500");
		hostAuth(true, "ts3500admin", "Ts3500-pass1", "$null");
		webDevice("paloalto");
		hostAuth(true, "paadmin", "Pa-pass1", "$null");
		// refused over https, then found again over http, then refused by SSH and Telnet
		hostAuth(false, "paadmin", "wrong-pass", "$null");
	}

	@Test
	public void sshAndTelnet() throws Exception {
		webDevice("none");
		hostAuth(true, "devuser", "Ssh-pass1", "$null");
		hostAuth(true, "teluser", "Telnet-pass1", "$null");
		// an OpenSSH key through sshj
		check(true, "verifyDynamicSshCredentials devuser any " + KEYS + "id_ed25519 127.0.0.1 authType_key");
		// A key that devuser does not accept is refused.
		check(false, "verifyDynamicSshCredentials devuser any " + KEYS + "other_rsa 127.0.0.1 authType_key");
		// With authType_password, the key argument is null and the password alone is tried.
		check(true, "verifyDynamicSshCredentials devuser Ssh-pass1 $null 127.0.0.1 authType_password");
		check(false, "verifyDynamicSshCredentials devuser wrong-pass $null 127.0.0.1 authType_password");
		// a key file that does not exist
		check(false, "verifyCredentials devuser Ssh-pass1 " + KEYS + "none 127.0.0.1 HostAuth authType_default");
	}

	@Test
	public void windows() throws Exception {
		// WindowsHostAuth picks the Windows test instead of the host one.
		check(true, "verifyCredentials winadmin Winrm-pass1 $null 127.0.0.1 WindowsHostAuth authType_default");
		check(false, "verifyCredentials winadmin wrong-pass $null 127.0.0.1 WindowsHostAuth authType_default");
		check(true, "verifyDynamicWindowsCredentials smbuser Smb-pass1 127.0.0.1");
		// the SMB session is ended: no connection to port 445 is left
		Process netstat = new ProcessBuilder("netstat", "-tn").redirectErrorStream(true).start();
		// readAllBytes returns only at the end of netstat's output, so no waitFor is needed.
		String connections = new String(netstat.getInputStream().readAllBytes(), "UTF-8");
		assertFalse(connections, connections.matches("(?s).*[\\s:]127\\.0\\.0\\.1:445\\s+ESTABLISHED.*"));
		check(false, "verifyDynamicWindowsCredentials smbuser wrong-pass 127.0.0.1");
	}

	@Test
	public void vmwareService() throws Exception {
		// The vmware web device must answer on the web ports before this test.
		webDevice("vmware");
		check(true, "verifyDynamicVmwareCredentials esxadmin Esx-pass1 127.0.0.1");
		check(false, "verifyDynamicVmwareCredentials esxadmin wrong-pass 127.0.0.1");
	}

	@Test
	public void snmp() throws Exception {
		check(true, "testSnmpV1Credentials stubsro 127.0.0.1");
		check(false, "testSnmpV1Credentials wrong 127.0.0.1");
		check(true, "testSnmpV3Credentials snmpv3user Snmp-auth1 Snmp-priv1 SHA 127.0.0.1");
		check(false, "testSnmpV3Credentials snmpv3user Snmp-wrong1 Snmp-priv1 SHA 127.0.0.1");
		// An empty privacy password with SHA is accepted, as authentication without privacy.
		check(true, "testSnmpV3Credentials snmpv3user Snmp-auth1 \"\" SHA 127.0.0.1");
		// A user with no passwords at all is accepted with protocol None.
		check(true, "testSnmpV3Credentials snmpnoauth \"\" \"\" None 127.0.0.1");
		// the parameter rules: a password needs a protocol, a protocol needs a password, a known protocol
		check(false, "testSnmpV3Credentials snmpv3user \"\" Snmp-priv1 None 127.0.0.1");
		check(false, "testSnmpV3Credentials snmpv3user Snmp-auth1 \"\" None 127.0.0.1");
		check(false, "testSnmpV3Credentials snmpv3user \"\" \"\" SHA 127.0.0.1");
		// SHA256 is not an accepted protocol, so the call is refused even with the right
		// passwords.
		check(false, "testSnmpV3Credentials snmpv3user Snmp-auth1 Snmp-priv1 SHA256 127.0.0.1");
	}
}
