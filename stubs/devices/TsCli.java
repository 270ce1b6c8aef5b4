// Stand-in for the tape libraries' command-line tools TS3310CLI.jar, TS3500CLI.jar and TS4500CLI.jar.
// stubs/devices/install.sh compiles this file into each of the three jars in
// /opt/ibm/servicestation/tsa.war/WEB-INF/lib; the name of the jar a run comes from says which library
// it speaks to. It accepts only that library's user and password of /etc/stubs-devices/devices.properties
// (ts3310.*, ts3500.*, ts4500.*), after reaching the library's web interface (port 443 or 80).
//   TS3310CLI.jar --viewLibraryFirmwareLevel -a ADDRESS -u USER -p PASSWORD [-t TIMEOUT_MS]
//   TS3500CLI.jar --viewLibraryVPD -a ADDRESS -u USER -p PASSWORD [-t TIMEOUT_MS] [-k KEYSTORE -s PASSWORD]
//   TS4500CLI.jar -ip ADDRESS -u USER -p PASSWORD [--ssl] --viewLibraryVPD
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;

/** One run of a tape library CLI. */
public class TsCli {

	static final String SETTINGS = "/etc/stubs-devices/devices.properties";

	public static void main(String[] args) throws Exception {
		String jar = new File(TsCli.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getName();
		String library = jar.substring(0, jar.indexOf("CLI")).toLowerCase();

		String command = null, address = null, user = null, password = null, keyStore = null;
		int timeout = 60000;
		for (int i = 0; i < args.length; i++) {
			String a = args[i];
			if (a.equals("--ssl")) {
				continue;
			} else if (a.startsWith("--")) {
				command = a.substring(2);
			} else if (i + 1 < args.length && (a.equals("-a") || a.equals("-ip"))) {
				address = args[++i];
			} else if (i + 1 < args.length && a.equals("-u")) {
				user = args[++i];
			} else if (i + 1 < args.length && a.equals("-p")) {
				password = args[++i];
			} else if (i + 1 < args.length && a.equals("-t")) {
				timeout = Integer.parseInt(args[++i]);
			} else if (i + 1 < args.length && a.equals("-k")) {
				keyStore = args[++i];
			} else if (i + 1 < args.length && a.equals("-s")) {
				i++;
			} else {
				fail("unknown argument: " + a);
			}
		}
		if (command == null || address == null || user == null || password == null) {
			fail("a command, the library's address, -u and -p are required");
		}
		if (keyStore != null && !new File(keyStore).isFile()) {
			fail("key store not found: " + keyStore);
		}
		if (!reachable(address, 443, timeout) && !reachable(address, 80, timeout)) {
			fail("cannot connect to the library at " + address);
		}
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream(SETTINGS)) {
			settings.load(in);
		}
		if (!user.equals(settings.getProperty(library + ".user"))
				|| !password.equals(settings.getProperty(library + ".password"))) {
			fail("login failed: the user name or password is not valid");
		}

		if (library.equals("ts3310") && command.equals("viewLibraryFirmwareLevel")) {
			System.out.println("Library Firmware Level");
			System.out.println("  Firmware Version: 690G.GS004");
			System.out.println("  IBM Serial Number: 3576-E9U STUB0001");
		} else if (library.equals("ts3500") && command.equals("viewLibraryVPD")) {
			System.out.println("Location, Machine Type, Model, Serial Number, Media Type");
			System.out.println("F1, 3584, L53, 78STUB1, LTO");
		} else if (library.equals("ts4500") && command.equals("viewLibraryVPD")) {
			System.out.println("Location Machine Type   Model     Serial Number Media Type");
			System.out.println("F1       3584           L55       78STUB2       LTO");
		} else {
			fail("unknown command: " + command);
		}
	}

	private static boolean reachable(String address, int port, int timeout) {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(address, port), timeout);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static void fail(String message) {
		System.out.println("ERROR: " + message);
		System.exit(1);
	}
}
