// Stand-in replacement of the discovery server's client library class com.collation.platform.util.Props,
// written from its callers; it reads etc/collation.properties under the collation home
// (system property com.collation.home, else the server's installation directory).
package com.collation.platform.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Platform settings read from collation.properties. */
public final class Props {

	/** Connect timeout of one port probe, in milliseconds. */
	public static final String PORT_SCANNER_TIMEOUT = "com.collation.platform.session.PortScanner.timeout";
	/** Connect attempts per port before it counts as closed. */
	public static final String PORT_SCANNER_NUM_ATTEMPTS = "com.collation.platform.session.PortScanner.numAttempts";
	/** Largest log message, in characters. */
	public static final String LOG_MSG_MAX_SIZE = "com.collation.platform.logger.maxMessageSize";

	private static Properties props_;

	private Props() {
	}

	private static synchronized Properties load() {
		if (props_ == null) {
			Properties props = new Properties();
			String home = System.getProperty("com.collation.home", "/opt/ibm/taddm/dist");
			File file = new File(new File(home, "etc"), "collation.properties");
			if (file.isFile()) {
				try (InputStream in = new FileInputStream(file)) {
					props.load(in);
				} catch (IOException e) {
					System.err.println("Props: cannot read " + file + ": " + e);
				}
			}
			props_ = props;
		}
		return props_;
	}

	private static int getInt(String key, int defaultValue) {
		String value = load().getProperty(key);
		if (value != null) {
			try {
				return Integer.parseInt(value.trim());
			} catch (NumberFormatException e) {
				System.err.println("Props: " + key + " is not a number: " + value);
			}
		}
		return defaultValue;
	}

	public static int getPortScannerTimeout() {
		return getInt(PORT_SCANNER_TIMEOUT, 3000);
	}

	public static int getPortScannerNumAttempts() {
		return getInt(PORT_SCANNER_NUM_ATTEMPTS, 1);
	}

	public static int getLogMsgMaxSize() {
		return getInt(LOG_MSG_MAX_SIZE, 10000);
	}
}
