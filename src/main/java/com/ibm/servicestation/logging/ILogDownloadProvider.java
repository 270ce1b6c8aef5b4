package com.ibm.servicestation.logging;

import java.io.IOException;
import java.util.zip.ZipOutputStream;

/**
 * A service that adds its log files to the appliance's log download archive.
 */
public interface ILogDownloadProvider {

	/** Writes this provider's log files as entries of the given archive. */
	void download(ZipOutputStream out) throws IOException;
}
