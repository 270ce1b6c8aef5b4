// Plain stand-in for the discovery server's datamover.sh (stubs/dist): exports the server stand-in's scope
// sets to a file and imports them back.
package stubs.dist;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * {@code datamover.sh -u USER -p PASSWORD -a export|import -t scope -f FILE}: export writes the scope sets
 * the server holds, with their elements, to FILE as a results document; import stores the scope sets of
 * FILE in the server (under their guids, so a scope set of the same guid is updated). Only the type scope
 * is served. Exit code 0 on success, 1 on any failure (message on standard error).
 */
public final class DataMover {

	private static final String SCOPE = "com.collation.platform.model.discovery.scope.Scope";

	/** Deep enough for a scope set, its elements and their exclusions. */
	private static final int DEPTH = 10;

	private DataMover() {
	}

	public static void main(String[] args) {
		System.exit(run(args));
	}

	static int run(String[] args) {
		Map<String, String> options = new HashMap<String, String>();
		for (int i = 0; i + 1 < args.length && args[i].matches("-[upatf]") && args[i + 1].length() > 0; i += 2) {
			options.put(args[i], args[i + 1]);
		}
		if (options.size() * 2 != args.length || options.size() != 5 || !options.get("-a").matches("export|import")) {
			System.err.println("usage: datamover.sh -u USER -p PASSWORD -a export|import -t scope -f FILE");
			return 1;
		}
		try {
			if (!options.get("-t").equals("scope")) {
				throw new IllegalArgumentException("Type not served: " + options.get("-t"));
			}
			ServerClient server = new ServerClient(AuthConfig.home(), options.get("-u"), options.get("-p"));
			File file = new File(options.get("-f"));
			if (options.get("-a").equals("export")) {
				System.out.println(server.export(SCOPE, DEPTH, file) + " scope sets exported to " + file);
			} else {
				System.out.println(server.load(file) + " scope sets imported from " + file);
			}
			return 0;
		} catch (Exception e) {
			System.err.println("datamover: " + e.getMessage());
			return 1;
		}
	}
}
