package com.ibm.servicestation.taddm.backup;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.taddm.Activator;
import com.ibm.servicestation.taddm.Messages;
import com.ibm.servicestation.utils.FileAccessControlList;
import com.ibm.servicestation.utils.FileHelper;
import com.ibm.servicestation.utils.TaddmCredentialProperties;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.util.Dictionary;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.osgi.service.component.ComponentContext;

/**
 * Service component to back up and restore the TADDM authentication configuration, which is the credentials.bin
 * file and the TADDMSec.properties file. This component uses the TADDM authconfig.sh script to dump the
 * credentials to the file system for the backup and to migrate them back in for the restore operation.
 */
public class AuthConfigProvider extends ScriptBasedProvider
{
	/**
	 * Copyright
	 */
	static final String COPYRIGHT = "IBM Confidential\n" +
				"Technical Support Appliance Version 2 Release 11 Modification 0\n" +
				"(C) Copyright IBM Corp. 2011, 2022";

	/** class logger */
	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/** the taddm authconfig.sh program */
	private static final String AUTHCONFIG_SH = Activator.getTaddmBinDir() + File.separator + "authconfig.sh";

	/** the credentials file in the file system */
	private static final String CREDS_FILE = "/home/taddmusr/credentials.bin";

	/** the properties file in the file system, restore only */
	private static final String PROPS_MIGRATE_FILE = "/home/taddmusr/TADDMSec.properties";

	/** the properties file in the file system, backup only */
	private static final String PROPS_DUMP_FILE = Activator.getTaddmHomeDir() + File.separator + "etc" + File.separator
				+ "TADDMSec.properties";

	/** the zip file path */
	private static final String PROPS_ZIP_ENTRY = "backup/taddm/TADDMSec.properties";

	/** the zip file path */
	private static final String CREDS_ZIP_ENTRY = "backup/taddm/credentials.bin";

	/** whether the service is active */
	private boolean alive_;

	/** service id assigned on registration */
	private Long serviceId_;

	/**
	 * Called when ServiceStation configures this component.
	 *
	 * @param ctx context of the component
	 */
	protected void activate(final ComponentContext ctx)
	{
		// alive_ is set before init() so that checkAlive() passes for any code that init() runs.
		alive_ = true;
		final Dictionary<?, ?> props = ctx.getProperties();

		// get the service id assigned when this service was registered
		serviceId_ = (Long)props.get("service.id");

		init();

		if (logger.isDebugEnabled())
		{
			logger.debug(NLS.bind(Messages.service_activate, this, props));
		}
	}

	/**
	 * Verifies that the object hasn't been deleted.
	 * @throws IllegalStateException if the object has been deleted
	 */
	protected final void checkAlive()
	{
		if (!alive_)
		{
			throw new IllegalStateException(NLS.bind(Messages.no_service, this));
		}
	}

	/**
	 * Called when ServiceStation destroys this component.
	 *
	 * @param ctx context of the component
	 */
	protected void deactivate(final ComponentContext ctx)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug(NLS.bind(Messages.service_deactivate, this));
		}

		// After this, checkAlive() throws IllegalStateException; the object is not cleared in any
		// other way.
		alive_ = false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void commit()
	{
		if (logger.isDebugEnabled())
		{
			logger.debug(Messages.restore_commit_begin);
		}

		// Both restore steps act only when backupSuccess_ is set, so commit() does nothing if the
		// backup did not succeed.
		if (backupSuccess_)
		{
			try
			{
				assert (FileHelper.existsUsingRoot(CREDS_FILE));
				assert (FileHelper.existsUsingRoot(PROPS_MIGRATE_FILE));

				// get TADDM password
				final TaddmCredentialProperties instance = TaddmCredentialProperties.getInstance();

				final String taddmPassword = instance.getTADDMPassword();

				// migrate -f credentials.bin -k TADDMSec.properties
				final String authconfigCommand =
						"sudo -u " + "taddmusr" + " " + AUTHCONFIG_SH +  " -u " + "administrator" + " -p " +
							taddmPassword + " -m " + " -f " + CREDS_FILE + " -k " + PROPS_MIGRATE_FILE;
				// The password is part of the command string, so it shows wherever that command
				// line is visible.
				exec(authconfigCommand);

			}
			catch (Exception e)
			{
				logger.error(NLS.bind(Messages.restore_commit_error, e), e);
				// When the migrate fails, the scope set data is put back the same way rollback()
				// does it.
				DatamoverProvider.restoreScopeSetData();
			}
			finally
			{
				// Both staged files hold credential material, so they are always removed, whether
				// or not the migrate succeeded.
				FileHelper.removeUsingRoot(CREDS_FILE);
				FileHelper.removeUsingRoot(PROPS_MIGRATE_FILE);
			}

			if (logger.isDebugEnabled())
			{
				logger.debug(Messages.restore_commit_end);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized IStatus prepare(final ZipFile zip)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug(Messages.restore_prepare_begin);
		}

		// assume success
		IStatus status = Status.OK_STATUS;

		if (backupSuccess_)
		{
			try
			{
				int count = 0;

				// copy credentials.bin and TADDMSec.properties from the zip into the file system
				final File tempCredentialsBinFile = File.createTempFile("credentials", ".bin");
				if (copy(tempCredentialsBinFile, zip, CREDS_ZIP_ENTRY) > 0)
				{
					// The migrate step in commit() reads only CREDS_FILE and PROPS_MIGRATE_FILE,
					// so the entry must land at that exact path; an entry that is missing or empty
					// is skipped and leaves no file there.
					FileHelper.moveUsingRoot(CREDS_FILE, tempCredentialsBinFile.getCanonicalPath());
					// The migrate command runs as taddmusr, so the root-owned file needs a read
					// entry for that user before commit() runs.
					FileAccessControlList.set(CREDS_FILE, "taddmusr", "r");		// set permissions for taddmusr
					count++;
				}

				final File tempTaddmsecPropertiesFile = File.createTempFile("TADDMSec", ".properties");
				if (copy(tempTaddmsecPropertiesFile, zip, PROPS_ZIP_ENTRY) > 0)
				{
					FileHelper.moveUsingRoot(PROPS_MIGRATE_FILE, tempTaddmsecPropertiesFile.getCanonicalPath());
					FileAccessControlList.set(PROPS_MIGRATE_FILE, "taddmusr", "r");	// set permissions for taddmusr
					count++;
				}

				// nothing restored
				if (count == 0)
				{
					// Code 1 at INFO level reports that neither entry held data; the caller still
					// gets a non-error status, and commit() would then run the migrate without its
					// input files.
					status = new Status(IStatus.INFO, "com.ibm.servicestation.taddm", 1, null, null);
				}
			}
			catch (Exception e)
			{
				// A partly copied file pair returns ERROR, so commit() does not run the migrate.
				logger.error(NLS.bind(Messages.restore_prepare_error, e), e);
				status = new Status(IStatus.ERROR, "com.ibm.servicestation.taddm", NLS.bind(Messages.restore_prepare_error, e.toString()), e);
			}

			if (logger.isDebugEnabled())
			{
				logger.debug(Messages.restore_prepare_end);
			}
		}
		else
		{
			logger.debug("AuthConfigProvider.prepare() - Backup was not successful");
		}

		return status;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void record(final ZipOutputStream zip) throws Exception
	{
		if (logger.isDebugEnabled())
		{
			logger.debug(Messages.backup_record_begin);
		}

		try
		{
			final TaddmCredentialProperties instance = TaddmCredentialProperties.getInstance();

			final String taddmPassword = instance.getTADDMPassword();

			// dump -f credentials.bin
			final String authconfigCommand = "sudo -u " + "taddmusr" + " " + AUTHCONFIG_SH +  " -u " + "administrator" + " -p " +
					taddmPassword + " -d " + " -f " + CREDS_FILE;
			// The dump writes CREDS_FILE only; the properties file is read in place from the TADDM
			// etc directory and is never removed here.
			exec(authconfigCommand);

			if (logger.isDebugEnabled())
			{
				logger.debug(NLS.bind(Messages.script_file_exists, CREDS_FILE,
					FileHelper.existsUsingRoot(CREDS_FILE)));
			}

			if (logger.isDebugEnabled())
			{
				logger.debug(NLS.bind(Messages.script_file_exists, PROPS_DUMP_FILE,
						FileHelper.existsUsingRoot(PROPS_DUMP_FILE)));
			}

			// Both files are written as another user, so tsa needs read access before the copies
			// into the zip can open them.
			FileAccessControlList.set(CREDS_FILE, "tsa", "r");		// allow tsa read access
			FileAccessControlList.set(PROPS_DUMP_FILE, "tsa", "r");	// allow tsa read access

			// copy credentials.bin and TADDMSec.properties from the file system into the zip ...
			copy(zip, CREDS_ZIP_ENTRY, new File(CREDS_FILE));
			copy(zip, PROPS_ZIP_ENTRY, new File(PROPS_DUMP_FILE));
		}
		catch (Exception e)
		{
			// Errors are logged and rethrown, so the backup fails rather than going on without
			// the credentials.
			logger.error(NLS.bind(Messages.backup_record_error, e), e);
			throw e;
		}
		finally
		{
			// Only the dumped credentials file is temporary; PROPS_DUMP_FILE is the live
			// configuration and must stay.
			FileHelper.removeUsingRoot(CREDS_FILE);
		}

		if (logger.isDebugEnabled())
		{
			logger.debug(Messages.backup_record_end);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void rollback()
	{
		if (logger.isDebugEnabled())
		{
			logger.debug(Messages.restore_rollback_begin);
		}

		// The restore is undone by putting back the scope set data and dropping any staged
		// credential files, which may be absent if prepare() copied nothing.
		DatamoverProvider.restoreScopeSetData();
		FileHelper.removeUsingRoot(CREDS_FILE);
		FileHelper.removeUsingRoot(PROPS_MIGRATE_FILE);

		if (logger.isDebugEnabled())
		{
			logger.debug(Messages.restore_rollback_end);
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("AuthConfigProvider [");
		builder.append("alive_=");
		builder.append(alive_);
		builder.append(", ");
		builder.append("serviceId_=");
		builder.append(serviceId_);
		builder.append("]");
		return builder.toString();
	}

}
