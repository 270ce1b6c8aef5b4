// Plain stand-in for the discovery server's authconfig.sh (stubs/dist): dumps the server stand-in's access
// entries to a file and migrates them back in.
package stubs.dist;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * {@code authconfig.sh -u USER -p PASSWORD -d [-o] -f FILE} writes the access entries (credentials) the
 * server holds to FILE as a results document; {@code authconfig.sh -u USER -p PASSWORD -m -f FILE -k KEYFILE}
 * stores the access entries of FILE in the server (under their guids, so an entry of the same guid is
 * updated), given the key file the credentials were dumped with. -o is accepted. Exit code 0 on success,
 * 1 on any failure (message on standard error).
 */
public final class AuthConfig {

	private static final String ACCESS_ENTRY = "com.collation.platform.model.discovery.AccessEntry";

	private AuthConfig() {
	}

	public static void main(String[] args) {
		System.exit(run(args));
	}

	static int run(String[] args) {
		Map<String, String> options = new HashMap<String, String>();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-u") || args[i].equals("-p") || args[i].equals("-f") || args[i].equals("-k")) {
				if (i + 1 == args.length) {
					return usage();
				}
				options.put(args[i], args[++i]);
			} else if (args[i].equals("-d") || args[i].equals("-m") || args[i].equals("-o")) {
				options.put(args[i], "");
			} else {
				return usage();
			}
		}
		boolean dump = options.containsKey("-d");
		if (!options.containsKey("-u") || !options.containsKey("-p") || !options.containsKey("-f") || dump == options.containsKey("-m")
				|| !dump && !options.containsKey("-k")) {
			return usage();
		}
		try {
			ServerClient server = new ServerClient(home(), options.get("-u"), options.get("-p"));
			File file = new File(options.get("-f"));
			if (dump) {
				System.out.println(server.export(ACCESS_ENTRY, 1, file) + " access entries dumped to " + file);
			} else {
				File key = new File(options.get("-k"));
				if (!key.canRead()) {
					throw new FileNotFoundException("Key file not readable: " + key);
				}
				System.out.println(server.load(file) + " access entries migrated from " + file);
			}
			return 0;
		} catch (Exception e) {
			System.err.println("authconfig: " + e.getMessage());
			return 1;
		}
	}

	/** The server's installation directory (system property collation.home). */
	static File home() {
		return new File(System.getProperty("collation.home", "/opt/ibm/taddm/dist"));
	}

	private static int usage() {
		System.err.println("usage: authconfig.sh -u USER -p PASSWORD (-d [-o] -f FILE | -m -f FILE -k KEYFILE)");
		return 1;
	}
}
