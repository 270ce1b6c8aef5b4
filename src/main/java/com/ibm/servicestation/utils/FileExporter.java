package com.ibm.servicestation.utils;

import com.ibm.servicestation.logging.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes files into a zip stream. A file's entry name is the zip path followed by the file's path
 * relative to the base path (just the zip path for the base itself). Only the files that
 * {@link #accept(File)} accepts are written; sub-directories are entered only when the exporter is
 * recursive.
 */
public class FileExporter implements FileFilter {

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	private final ZipOutputStream out_;

	private final String zipPath_;

	private final String basePath_;

	private final boolean recursive_;

	public FileExporter(ZipOutputStream out, String zipPath, String basePath, boolean recursive) {
		out_ = out;
		zipPath_ = zipPath;
		// Made absolute so it compares with the absolute paths of the exported files.
		basePath_ = new File(basePath).getAbsolutePath();
		recursive_ = recursive;
	}

	/** The default filter: accepts the readable plain files. */
	@Override
	public boolean accept(File file) {
		return file.isFile() && file.canRead();
	}

	/** Writes a file, or the accepted files of a directory, into the zip stream. */
	public void export(File file) throws IOException {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children == null) {
				logger.warn("Cannot list " + file);
				return;
			}
			// Sorted so that the entries come out in the same order on every run.
			Arrays.sort(children);
			for (File child : children) {
				// The directory passed to export is always entered; only the directories below it
				// depend on recursive_.
				if (recursive_ || !child.isDirectory()) {
					export(child);
				}
			}
		} else if (accept(file)) {
			write(file);
		}
	}

	private void write(File file) throws IOException {
		// A file that cannot be opened is skipped with a warning instead of ending the export;
		// errors while writing the zip still propagate.
		InputStream in;
		try {
			in = Files.newInputStream(file.toPath());
		} catch (IOException e) {
			logger.warn("Cannot read " + file + ": " + e);
			return;
		}
		try (InputStream is = in) {
			ZipEntry entry = new ZipEntry(entryName(file));
			entry.setTime(file.lastModified());
			out_.putNextEntry(entry);
			try {
				is.transferTo(out_);
			} finally {
				// The entry is closed even when the copy fails.
				out_.closeEntry();
			}
		}
	}

	private String entryName(File file) {
		String path = file.getAbsolutePath();
		String relative = "";
		// Adding the separator keeps a sibling such as /data2 from counting as below a base of
		// /data. With base /data and zip path logs: /data/a/b.txt gives logs/a/b.txt, /data gives
		// logs, and /other/c.txt gives logs/c.txt.
		if (path.startsWith(basePath_ + File.separator)) {
			relative = path.substring(basePath_.length() + 1);
		} else if (!path.equals(basePath_)) {
			relative = file.getName();
		}
		relative = relative.replace(File.separatorChar, '/');
		return relative.isEmpty() ? zipPath_ : zipPath_ + "/" + relative;
	}
}
