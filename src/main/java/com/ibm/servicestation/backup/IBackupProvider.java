package com.ibm.servicestation.backup;

import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IStatus;

/**
 * A service taking part in the appliance's backup and restore.
 * Backup calls record; restore calls prepare, then commit or rollback.
 */
public interface IBackupProvider {

	/** Writes this provider's data as entries of the backup archive. */
	void record(ZipOutputStream zip) throws Exception;

	/** Stages the data found in the backup archive for a restore. */
	IStatus prepare(ZipFile zip);

	/** Makes the staged restore final. */
	void commit();

	/** Undoes a staged restore, putting back the previous data. */
	void rollback();
}
