package com.ibm.servicestation.inventory;

import com.ibm.servicestation.logging.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Turns the folder that an inventory cleanup exported its objects into ("&lt;cleanup time&gt;")
 * into the inventory cleanup archive "&lt;cleanup time&gt;.zip" beside it.
 */
public class ICAProcessor {

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	private ICAProcessor() {
	}

	/**
	 * Zips the files of the folder into "&lt;folder name&gt;.zip" in its parent and removes the
	 * folder. A folder without files leaves no archive; on a failure the folder is kept.
	 *
	 * @param icaDir the folder of one inventory cleanup
	 * @return true if an archive was written
	 */
	public static boolean postprocessInventoryCleanupArchive(File icaDir) {
		// E.g. folder ".../exports/run1" gives ".../exports/run1.zip".
		final File zipFile = new File(icaDir.getParentFile(), icaDir.getName() + ".zip");
		try {
			boolean written = false;
			// Folders holding only empty subfolders count as having no files, so no empty archive
			// is written.
			if (hasFiles(icaDir)) {
				try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
					addFiles(zip, icaDir, "");
				}
				// Set only after close, which writes the end of the archive, has succeeded.
				written = true;
				logger.info("Inventory Cleanup Archive written: " + zipFile);
			} else {
				logger.info("Inventory cleanup exported nothing; no archive written for " + icaDir);
			}
			// The folder is removed whether or not an archive was written. If removal throws, the
			// catch also deletes the finished archive and returns false.
			remove(icaDir);
			return written;
		} catch (IOException e) {
			logger.error("Inventory Cleanup Archive could not be written: " + zipFile, e);
			// The delete result is ignored; in the no-files case the archive may not exist.
			zipFile.delete();
			return false;
		}
	}

	private static boolean hasFiles(File dir) {
		final File[] kids = dir.listFiles();
		if (kids != null) {
			for (File kid : kids) {
				if (kid.isFile() || (kid.isDirectory() && hasFiles(kid))) {
					return true;
				}
			}
		}
		return false;
	}

	private static void addFiles(ZipOutputStream zip, File dir, String prefix) throws IOException {
		final File[] kids = dir.listFiles();
		if (kids == null) {
			throw new IOException("Cannot list " + dir);
		}
		// Sorting gives the entries a stable order.
		Arrays.sort(kids);
		for (File kid : kids) {
			final String name = prefix + kid.getName();
			if (kid.isDirectory()) {
				// Directories get no entries of their own, so an empty subfolder leaves nothing in
				// the archive.
				addFiles(zip, kid, name + "/");
			} else if (kid.isFile()) {
				final ZipEntry entry = new ZipEntry(name);
				// Entries keep each file's modification time.
				entry.setTime(kid.lastModified());
				zip.putNextEntry(entry);
				Files.copy(kid.toPath(), zip);
				zip.closeEntry();
			}
		}
	}

	private static void remove(File file) throws IOException {
		// listFiles is null for a file or an unreadable directory. Deleting a directory that is
		// still not empty then throws.
		final File[] kids = file.isDirectory() ? file.listFiles() : null;
		if (kids != null) {
			for (File kid : kids) {
				remove(kid);
			}
		}
		Files.deleteIfExists(file.toPath());
	}
}
