package com.ibm.servicestation.model;

import com.ibm.servicestation.utils.Locations;

import java.io.File;
import java.io.Serializable;
import java.util.Comparator;

/**
 * An inventory cleanup archive: the zip file "&lt;cleanup time&gt;.zip" in the appliance's inventory
 * cleanup archive folder, holding the objects removed by one inventory cleanup.
 */
public class InventoryCleanupArchive implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Orders archives by cleanup time, oldest first. */
	public static final Comparator<InventoryCleanupArchive> OrderByClanupTime = Comparator.comparingLong(InventoryCleanupArchive::getCleanupTime);

	private long cleanupTime;

	/** The time of the cleanup in milliseconds; it also names the archive file. */
	public long getCleanupTime() {
		return cleanupTime;
	}

	public void setCleanupTime(long cleanupTime) {
		this.cleanupTime = cleanupTime;
	}

	/** The archive file. */
	public File getFile() {
		// The file name comes from the time, e.g. a cleanupTime of 1500000000000 gives
		// 1500000000000.zip, so changing the time points at another file.
		return new File(Locations.getInventoryCleanupArchiveDir(), cleanupTime + ".zip");
	}

	/** True if the archive file exists. */
	public boolean doesFileExist() {
		// False for a directory of that name as well as for a missing file.
		return getFile().isFile();
	}
}
