// Stand-in replacement of the discovery server's client library class com.collation.platform.util.FileUtils,
// written from its callers.
package com.collation.platform.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** File helpers. */
public final class FileUtils {

	private FileUtils() {
	}

	/** The whole content of the file, as stored. */
	public static byte[] readSerializedObjectFromFile(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}
}
