package com.ibm.servicestation.utils;

import java.io.File;

/**
 * Fixed locations of the appliance. The directories are created when asked for.
 */
public class Locations {

	/** The appliance workspace. */
	private static final String WORKSPACE_DIR = "/opt/ibm/servicestation/workspace";

	/** The appliance's own log files. */
	private static final String LOGS_DIR = WORKSPACE_DIR + "/logs";

	/** The inventory cleanup archives, one file per cleanup. */
	private static final String INVENTORY_CLEANUP_ARCHIVE_DIR = WORKSPACE_DIR + "/inventoryCleanupArchives";

	/** The executables (jars) that support the plug-ins. */
	private static final String SUPPORT_EXECUTABLES_DIR = "/opt/ibm/servicestation/support";

	private Locations() {
	}

	private static File dir(String path) {
		File dir = new File(path);
		// The directory is created on each call where it is missing, parents included, so a
		// removed workspace comes back.
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/** Returns the directory of the appliance's log files. */
	public static File getLogsDir() {
		return dir(LOGS_DIR);
	}

	/** Returns the directory of the inventory cleanup archives. */
	public static File getInventoryCleanupArchiveDir() {
		return dir(INVENTORY_CLEANUP_ARCHIVE_DIR);
	}

	/** Returns the directory of the support executables. */
	public static File getSupportExecutablesDir() {
		// Unlike the other directories, this one is not created here and may not exist.
		return new File(SUPPORT_EXECUTABLES_DIR);
	}
}
