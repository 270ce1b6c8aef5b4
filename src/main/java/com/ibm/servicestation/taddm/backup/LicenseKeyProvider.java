/*
 * Backs up and restores the license key hash file licenseKey.properties kept in the plugin state
 * directory. record copies the file into the archive when it exists. On restore, prepare moves the
 * current file aside as licenseKey.properties.old and writes the archived copy in its place.
 * commit then deletes the .old file, while rollback deletes the restored file and moves the .old
 * one back. All four steps are synchronized on the instance.
 */
package com.ibm.servicestation.taddm.backup;

import com.ibm.servicestation.backup.IBackupProvider;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.taddm.Activator;
import com.ibm.servicestation.taddm.Messages;
import com.ibm.servicestation.utils.FileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Dictionary;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.osgi.service.component.ComponentContext;

public class LicenseKeyProvider implements IBackupProvider
{
	// -------------------------------------------------------------------------------
	// Constants

	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	// -------------------------------------------------------------------------------
	// Attributes

	private boolean alive_;

	// Location to pull and store the licensekey.properties file in the StateDir
	private static final String LICENSE_KEY_HASH_FILE_NAME = "licenseKey.properties";
	/**
	 * On Unix this yields backup/taddm/licenseKey.properties; record and prepare build it the same
	 * way, so the names agree when both run on the same platform.
	 */
	private static final String HASH_BACKUP_PATH = "backup/taddm" + File.separator + LICENSE_KEY_HASH_FILE_NAME;

	protected void activate(ComponentContext ctx)
	{
		alive_ = true;

		Dictionary<?, ?> props = ctx.getProperties();

		if (logger.isDebugEnabled()) logger.debug(NLS.bind(Messages.service_activate, this, props));
	}

	protected void deactivate(ComponentContext ctx)
	{
		if (logger.isDebugEnabled()) logger.debug(NLS.bind(Messages.service_deactivate, this));

		alive_ = false;
	}

	/**
	 * Throws IllegalStateException before activate or after deactivate.
	 */
	protected final void checkAlive()
	{
		if (!alive_) throw new IllegalStateException(NLS.bind(Messages.no_service, this));
	}

	@Override
	public synchronized IStatus prepare(ZipFile zip)
	{
		if (logger.isDebugEnabled()) logger.debug(Messages.restore_prepare_begin);

		IStatus status = Status.OK_STATUS;

		try
		{
			// Get the hash file stored in the zip archive.
			ZipEntry licenseKeyHashPropertyEntry = zip.getEntry(HASH_BACKUP_PATH);
			if (licenseKeyHashPropertyEntry == null)
			{
				// A missing entry leaves the current license file untouched and returns INFO
				// instead of OK.
				status = new Status(IStatus.INFO, "com.ibm.servicestation.taddm", IStatus.INFO, null, null);
			}
			else
			{
				//Setup the local licenseKey.properties
				File licenseKeyFile = Activator.getStateDir().append(LICENSE_KEY_HASH_FILE_NAME).toFile();

				//Move the current license key file aside for roll back
				File oldLicenseKeyFile = Activator.getStateDir().append("licenseKey.properties.old").toFile();
				if (oldLicenseKeyFile.exists())
				{
					// Deleted first because Files.move without REPLACE_EXISTING fails when the
					// target already exists.
					oldLicenseKeyFile.delete();
				}

				Path oldLicenseKeyPath = oldLicenseKeyFile.toPath();
				Path licenseKeyFilePath = licenseKeyFile.toPath();
				// If no current license file exists, Files.move throws NoSuchFileException, and
				// prepare returns an ERROR status without writing the archived copy.
				Files.move(licenseKeyFilePath, oldLicenseKeyPath);

				try (InputStream zipPropertyFile = zip.getInputStream(licenseKeyHashPropertyEntry);
						FileOutputStream localPropertyFile = new FileOutputStream(licenseKeyFile))
				{
					IOUtils.copy(zipPropertyFile, localPropertyFile);
				}
				// The restored file gets mode 755 whatever mode the previous file had.
				FileHelper.chmod(licenseKeyFile, "755");
			}
		}
		catch (Exception e)
		{
			logger.error(NLS.bind(Messages.restore_prepare_error, e));
			// Failures are returned as an ERROR status that carries the cause, rather than thrown.
			status = new Status(IStatus.ERROR, "com.ibm.servicestation.taddm", NLS.bind(Messages.restore_prepare_error, e.toString()), e);
		}
		if (logger.isDebugEnabled()) logger.debug(Messages.restore_prepare_end);
		
		return status;
	}

	@Override
	public synchronized void commit()
	{
		//Cleanup the old license key backup file
		File oldLicenseKeyFile = Activator.getStateDir().append("licenseKey.properties.old").toFile();
		if (oldLicenseKeyFile.exists())
		{
			// Removing the .old file makes the restored file final; after this, rollback finds
			// nothing to move back.
			oldLicenseKeyFile.delete();
		}

		if (logger.isDebugEnabled()) logger.debug(Messages.restore_commit_end);
	}

	@Override
	public synchronized void rollback()
	{
		if (logger.isDebugEnabled()) logger.debug(Messages.restore_rollback_begin);
			
		//Delete the new file that is partially restored.
		File licenseKeyFile = Activator.getStateDir().append(LICENSE_KEY_HASH_FILE_NAME).toFile();
		// Deleted before the move because Files.move would fail on an existing target; File.delete
		// returns false, without throwing, when the file is absent.
		licenseKeyFile.delete();
		
		//Check if there is something to restore.
		File oldLicenseKeyFile = Activator.getStateDir().append("licenseKey.properties.old").toFile();
		if (oldLicenseKeyFile.exists())
		{
			Path oldLicenseKeyPath = oldLicenseKeyFile.toPath();
			Path licenseKeyFilePath = licenseKeyFile.toPath();
			try
			{
				Files.move(oldLicenseKeyPath, licenseKeyFilePath);
			}
			catch (IOException e)
			{
				// A failed move is only logged, and the license file may then be left absent.
				logger.error("rollback() - move failed", e);
			}
		}
		if (logger.isDebugEnabled()) logger.debug(Messages.restore_rollback_end);
	}

	public synchronized void record(ZipOutputStream zip) throws Exception
	{
		if (logger.isDebugEnabled()) logger.debug(Messages.backup_record_begin);
	
		File localFile = Activator.getStateDir().append(LICENSE_KEY_HASH_FILE_NAME).toFile();

		//Copy the hash file to the archive. It only needs to be copied if it exists locally.
		if (localFile.exists())
		{
			ZipEntry entry = new ZipEntry(HASH_BACKUP_PATH);
			zip.putNextEntry(entry);

			try
			{
				FileHelper.copy(zip, localFile);
			}
			finally
			{
				// The entry is closed even when the copy throws, and the exception then propagates
				// to the caller.
				zip.closeEntry();
			}
		}
		else
		{
			logger.debug("record() - license key hash file does not exist");
		}
		if (logger.isDebugEnabled()) logger.debug(Messages.backup_record_end);
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("LicenseKeyProvider [alive_=");
		builder.append(alive_);
		builder.append("]");
		return builder.toString();
	}

}
