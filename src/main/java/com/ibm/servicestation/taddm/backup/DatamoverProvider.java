/*
 * Backs up and restores the TADDM server's discovery scope sets by running datamover.sh as
 * taddmusr, with datamover.xml as the hand-off file between the script and the backup archive.
 * record exports the scopes to that file and copies it into the zip. A restore runs prepare, then
 * commit or rollback. prepare saves the live scope sets and credentials under
 * /home/taddmusr/dbtools, clears them, and stages the archived datamover.xml and SSH keys; commit
 * imports the staged file, while rollback reimports the saved copy. The backupSuccess_ flag set by
 * prepare decides what commit and rollback do, and the four backup and restore steps are
 * synchronized on the instance.
 */
package com.ibm.servicestation.taddm.backup;

import com.ibm.servicestation.discovery.ScopeSetSshKeyManager;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.AccessEntry;
import com.ibm.servicestation.model.IModelApiProvider;
import com.ibm.servicestation.model.ScopeSet;
import com.ibm.servicestation.taddm.Activator;
import com.ibm.servicestation.taddm.Messages;
import com.ibm.servicestation.utils.FileAccessControlList;
import com.ibm.servicestation.utils.FileHelper;
import com.ibm.servicestation.utils.NativeCommand;
import com.ibm.servicestation.utils.TaddmCredentialProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.util.Dictionary;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Constants;
import org.osgi.service.component.ComponentContext;
import org.osgi.util.tracker.ServiceTracker;

public class DatamoverProvider extends ScriptBasedProvider {
	// -------------------------------------------------------------------------------
	// Constants

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/**
	 * Resolved once, at class load, from the TADDM bin directory; every export and import below
	 * runs this script through sudo as taddmusr.
	 */
	private static final String	DATAMOVER_SH = Activator.getTaddmBinDir() + File.separator + "datamover.sh";
	/**
	 * Fixed hand-off path in taddmusr's home: record exports into it and prepare moves the
	 * archived copy into it, while commit, record and rollback each delete it when they are done.
	 */
	private static final String	DATAMOVER_FILE = "/home/taddmusr/datamover.xml";
	/**
	 * The same entry name is written by record and read by prepare, so the two must keep the same
	 * value.
	 */
	private static final String	DATAMOVER_ZIP_ENTRY = "backup/taddm/datamover.xml";
	/**
	 * prepare reads this SSH key tarball entry, but record in this class writes nothing under this
	 * name.
	 */
	private static final String	DISCOVERY_SSH_KEYS = "backup/discovery/sshkeys.tar";

	// -------------------------------------------------------------------------------
	// Attributes

	private boolean alive_;
	/**
	 * Read from the OSGi service.id property on activation and shown only in toString.
	 */
	private Long serviceId_;

	/**
	 * Marks the component live, records its service id, then runs the inherited init().
	 */
	protected void activate(ComponentContext ctx) {
		alive_ = true;

		Dictionary props = ctx.getProperties();
		this.serviceId_ = (Long)props.get(Constants.SERVICE_ID);
		init();

		if (logger.isDebugEnabled())
			logger.debug(NLS.bind(Messages.service_activate, this, props));
	}

	/**
	 * Throws IllegalStateException before activate or after deactivate, with toString in the
	 * message.
	 */
	protected final void checkAlive() {
		if (!alive_)
			throw new IllegalStateException(NLS.bind(Messages.no_service, this));
	}

	protected void deactivate(ComponentContext ctx) {
		if (logger.isDebugEnabled())
			logger.debug(NLS.bind(Messages.service_deactivate, this));

		alive_ = false;
	}

	@Override
	public synchronized void commit() {
		if (logger.isDebugEnabled())
			logger.debug(Messages.restore_commit_begin);

		// backupSuccess_ comes from prepare. It is also true when no scope sets existed, because
		// backupScopeSetData returns true in that case, so the import still runs then.
		if(backupSuccess_)
		{
			TaddmCredentialProperties instance = TaddmCredentialProperties.getInstance();
			String taddmPassword = instance.getTADDMPassword();

			// Imports the staged datamover.xml as scope data; the TADDM password is read at call
			// time from the credential properties singleton.
			String command = "sudo -u taddmusr " + DATAMOVER_SH +
			" -u " + "administrator" +
			" -p " + taddmPassword + " -a import " + " -t scope " + " -f " + DATAMOVER_FILE;

			try {
				assert(FileHelper.existsUsingRoot(DATAMOVER_FILE));
				exec(command);
			} catch (Exception e) {
				logger.error(NLS.bind(Messages.restore_commit_error, e), e);
			} finally {
				// The staged file is removed whether or not the import worked; an import failure
				// is only logged, so commit never reports it to its caller.
				FileHelper.removeUsingRoot(DATAMOVER_FILE);
			}

			if (logger.isDebugEnabled())
				logger.debug(Messages.restore_commit_end);
		}
	}

	@Override
	public synchronized IStatus prepare(ZipFile zip) {
		if (logger.isDebugEnabled())
			logger.debug(Messages.restore_prepare_begin);

		IStatus status = Status.OK_STATUS;

		// The live scope data must be saved before anything is cleared. If that save fails,
		// nothing is touched and CANCEL is returned, so commit is not called and rollback does nothing.
		backupSuccess_ = backupScopeSetData();
		if(backupSuccess_)
		{
			// Runs only after the safety backup. It deletes access entries, scope sets and SSH
			// keys, so the import in commit starts from an empty set.
			clearScopeSetData();
			try {
				// The temp file is only a landing spot: copy extracts the archive entry into it,
				// and moveUsingRoot then places it at DATAMOVER_FILE, taking the destination first
				// and the source second, as in the SSH key move below.
				File localFile = File.createTempFile("datamover", ".xml");

				// Copying the datamover.xml file.
				if (copy(localFile, zip, DATAMOVER_ZIP_ENTRY) == 0) {
					// A zero return from copy is taken as nothing to restore: the status becomes
					// INFO rather than OK and nothing is moved to DATAMOVER_FILE.
					status = new Status(IStatus.INFO, "com.ibm.servicestation.taddm", IStatus.INFO, null, null);
				}
				else
					FileHelper.moveUsingRoot(DATAMOVER_FILE, localFile.getCanonicalPath());
				
				// Import the SSH Keys from the datamover backup
				ZipEntry ssh_keys_entry = zip.getEntry(DISCOVERY_SSH_KEYS);
				boolean sshKeysRestored = false;
				if (ssh_keys_entry == null) {
					logger.debug("DatamoverProvider.prepare() - ...SSH Keys entry is missing");
				} else {
					logger.debug("DatamoverProvider.prepare() - Processing the SSH Keys entry...");
					// SSHKeys entry present, proceeding to restore it.
					String sshKeysFilePath = ScopeSetSshKeyManager.BACKUP_FILE.getCanonicalPath();
					// Ready when no old key archive exists, or when it exists and removeUsingRoot
					// deletes it; the || skips the delete when the file is absent.
					boolean readyToCopy = !FileHelper.existsUsingRoot(sshKeysFilePath) || FileHelper.removeUsingRoot(sshKeysFilePath);
					if (readyToCopy) {
						// Keys go to a temp file first, are moved into place under root and given
						// to taddmusr, and only then does restore(true) load them.
						File temporalSshKeysFile = File.createTempFile("sshkeys", ".tar");
						try (InputStream is = zip.getInputStream(ssh_keys_entry))
						{
							try (FileOutputStream fos = new FileOutputStream(temporalSshKeysFile))
							{
								IOUtils.copy(is, fos);
								FileHelper.moveUsingRoot(sshKeysFilePath, temporalSshKeysFile.getCanonicalPath());
								FileHelper.changeOwner(sshKeysFilePath, "taddmusr", "taddmusr");
								ScopeSetSshKeyManager.restore(true);
								sshKeysRestored = true;
								logger.debug("DatamoverProvider.prepare() - ...SSH Keys entry processed successfully.");
							}
						}
					} else {
						logger.error("DatamoverProvider.prepare() - Couldn't restore the SSH Keys entry: old data exists and it couldn't be deleted.");
					}
				}

				// Reached when the entry is missing or the old archive couldn't be deleted, and
				// restore(false) then still clears the old keys. An exception thrown above skips
				// this block and goes straight to the catch.
				if (!sshKeysRestored) {
					logger.debug("DatamoverProvider.prepare() - Even when an SSH Keys entry was not found, the old keys will still be removed...");
					ScopeSetSshKeyManager.restore(false);
					logger.debug("DatamoverProvider.prepare() - ...old keys removed.");
				}

			} catch (Exception e) {
				logger.error(NLS.bind(Messages.restore_prepare_error, e), e);
				restoreError_ = true;
				// By this point the live scope data has already been cleared; CANCEL plus
				// restoreError_ marks the restore as failed.
				status = Status.CANCEL_STATUS;
			}

			// Changing the file permission for the datamover.xml file.
			if(FileHelper.existsUsingRoot(DATAMOVER_FILE)){
				// Runs even after a caught exception, so any staged datamover.xml ends up owned by
				// taddmusr with mode 700 before the sudo import reads it.
				FileHelper.chmod(DATAMOVER_FILE, "700");
				FileHelper.changeOwner(DATAMOVER_FILE, "taddmusr", "taddmusr");
			}

			if (logger.isDebugEnabled())
				logger.debug("DatamoverProvider.prepare() - " + Messages.restore_prepare_end);
		}
		else
		{
			logger.debug("DatamoverProvider.prepare() - Backup was not successful");
			// Nothing was cleared on this path, so CANCEL leaves the live scope data as it was.
			status = Status.CANCEL_STATUS;
		}

		return status;
	}

	/**
	 * Exports the scope sets and writes them to DATAMOVER_ZIP_ENTRY. Errors are logged and
	 * rethrown, so a failed export fails the backup.
	 */
	public synchronized void record(ZipOutputStream zip) throws Exception {
		if (logger.isDebugEnabled())
			logger.debug(Messages.backup_record_begin);

		TaddmCredentialProperties instance = TaddmCredentialProperties.getInstance();
		String taddmPassword = instance.getTADDMPassword();

		String command = "sudo -u taddmusr " + DATAMOVER_SH +
		" -u " + "administrator" +
		" -p " + taddmPassword + " -a export " + " -t scope " + " -f " + DATAMOVER_FILE;

		try {
			// Exporting datamover.xml file
			exec(command);

			// Changing the file permission for the datamover.xml file.
			if (logger.isDebugEnabled())
				logger.debug(NLS.bind(Messages.script_file_exists,DATAMOVER_FILE, FileHelper.existsUsingRoot(DATAMOVER_FILE)));
			// Grants the tsa user read access through an ACL, so the copy into the zip below can
			// read a file the script created as taddmusr.
			FileAccessControlList.set(DATAMOVER_FILE, "tsa", "r");

			copy(zip, DATAMOVER_ZIP_ENTRY, new File(DATAMOVER_FILE));
		} catch (Exception e) {
			logger.error(NLS.bind(Messages.backup_record_error, e), e);
			throw e;
		} finally{
			// Runs after a rethrown error too, so no export is left in taddmusr's home.
			FileHelper.removeUsingRoot(DATAMOVER_FILE);
		}

		if (logger.isDebugEnabled())
			logger.debug(Messages.backup_record_end);
	}

	@Override
	public synchronized void rollback() {
		if (logger.isDebugEnabled())
			logger.debug(Messages.restore_rollback_begin);

		// The live data was only cleared when the safety backup succeeded.
		if (backupSuccess_)
			restoreScopeSetData();
		// delete the datamover.xml in taddmusr folder
		FileHelper.removeUsingRoot(DATAMOVER_FILE);

		if (logger.isDebugEnabled())
			logger.debug(Messages.restore_rollback_end);
	}

	/**
	 * Saves credentials.bin, TADDMSec.properties and scopes.xml under /home/taddmusr/dbtools. Each
	 * step runs only if the one before it succeeded, so the first failure ends the method with
	 * false. When no scope sets exist it saves nothing and returns true.
	 */
	private boolean backupScopeSetData() {
		logger.debug("backupScopeSetData() - Started.");

		if(scopeSetsAvailable()){
			boolean success = true;

			File backupDir = new File("/home/taddmusr/dbtools");
			String command = null;

			NativeCommand nativeCommand = new NativeCommand();
			int rc = 0;
			if (success) {
				if(!FileHelper.existsUsingRoot("/home/taddmusr/dbtools")){
					success = FileHelper.mkdirUsingRoot("/home/taddmusr/dbtools", "taddmusr", "taddmusr");
					if(success) {
						logger.debug("backupScopeSetData() - The credential backup folder has been successfully created (/home/taddmusr/dbtools).");
					}else {
						logger.error("backupScopeSetData() - Error creating credential backup folder (/home/taddmusr/dbtools). " + nativeCommand.getCommandOutput());
					}
				}else{
					// Old copies are deleted first, so a failed export can't leave an older
					// credentials.bin or scopes.xml behind for restoreScopeSetData to import.
					FileHelper.removeUsingRoot("/home/taddmusr/dbtools/scopes.xml");
					FileHelper.removeUsingRoot("/home/taddmusr/dbtools/credentials.bin");
					logger.debug("backupScopeSetData() - The credential backup folder exists (/home/taddmusr/dbtools). Proceeding.");
				}
			}

			TaddmCredentialProperties instance = TaddmCredentialProperties.getInstance();
			String taddmPassword = instance.getTADDMPassword();

			// Export credentials to file
			if (success) {
				logger.debug("backupCredentials() - Saving the credentials to a file (" + backupDir + "/credentials.bin" +  ")...");
				command = "sudo -u taddmusr " + AUTHCONFIG_SH
						+ " -u " + "administrator"
						+ " -p " + taddmPassword
						+ " -o  -d " + " -f " + "/home/taddmusr/dbtools" + "/credentials.bin";
				rc = nativeCommand.exec(command);
				if (rc == 0) {
					logger.debug("backupScopeSetData() - ...credentials successfully saved.");

					// Save also TADDMSec.properties
					logger.debug("backupScopeSetData() - Saving the TADDMSec.properties file as well...");
					try {
						// The key file is copied next to credentials.bin because
						// restoreScopeSetData passes both to the authconfig script, with -f and
						// -k.
						FileHelper.copyUsingRoot("/home/taddmusr/dbtools" + File.separator + "TADDMSec.properties", Activator.getTaddmPropertiesDirPath() + File.separator + "TADDMSec.properties", "taddmusr", "taddmusr");
						logger.debug("backupScopeSetData() - TADDMSec.properties successfully saved!");
					}
					catch (IOException e) {
						logger.error("backupScopeSetData() - TADDMSec.properties couldn't be saved, operation failed! ("+ nativeCommand.getCommandOutput() +").");
						success = false;
					}
				} else {
					logger.error("backupScopeSetData() - credentials couldn't be saved, operation failed! ("+ nativeCommand.getCommandOutput() +").");
					success = false;
				}
			}

			// Export scopes to file
			if (success) {
				logger.debug("backupScopeSetData() - Saving the scopes to a file (" + backupDir + "/scopes.xml" +  ")...");
				command = "sudo -u taddmusr " + DATAMOVER_SH
						+ " -u " + "administrator"
						+ " -p " + taddmPassword
						+ " -a export "
						+" -t scope " + " -f " + "/home/taddmusr/dbtools" + "/scopes.xml";
				rc = nativeCommand.exec(command);
				if (rc == 0) {
					logger.debug("backupScopeSetData() - scopes successfully saved.");
				} else {
					logger.error("backupScopeSetData() - scopes couldn't be saved, operation failed! ("+ nativeCommand.getCommandOutput() +").");
					success = false;
				}
			}

			logger.debug("backupScopeSetData() - Finished - Success: " + success + ".");
			return success;
		}else{
			logger.debug("backupScopeSetData() - no scopesets available");
		}
		// With no scope sets, prepare goes on to clear the data and stage the archive as if the
		// backup had succeeded.
		return true;
	}

	/**
	 * Returns false when there are no scope sets, and true when the model service is missing or
	 * fails, so the scope set data is backed up before anything is cleared.
	 */
	private boolean scopeSetsAvailable(){
		// The tracker is opened for each call and closed in finally on every path, including the
		// thrown NullPointerException that the catch turns into true.
		ServiceTracker<IModelApiProvider, IModelApiProvider> serviceTracker = null;
		boolean result = false;
		try {
			serviceTracker = new ServiceTracker<>(Activator.getContext(), IModelApiProvider.class.getName(), null);
			serviceTracker.open();
			IModelApiProvider modelApi = serviceTracker.getService();
			if (modelApi == null) {
				throw new NullPointerException("ScriptBasedProvider.scopeSetsAvailable() - Model API not found");
			}
			List<ScopeSet> scopeSetEntries = modelApi.getScopeSets(false);
			if (scopeSetEntries == null || scopeSetEntries.isEmpty()) {
				logger.debug("scopeSetsAvailable() - no scopes available");
			}else{
				result = true;
			}
		} catch (Exception e) {
			logger.error("scopeSetsAvailable() - error seen while retrieving scopeCount");
			result = true;
		}
		finally {
			if (serviceTracker != null) {
				serviceTracker.close();
			}
		}
		return result;
	}

	/**
	 * Deletes every access entry, then every scope set, then the SSH keys. Any exception is logged
	 * and swallowed, so a failure partway through leaves a partial clear and gives callers no
	 * signal.
	 */
	protected static void clearScopeSetData() {
		logger.debug("ScripBasedProvider:clearScopeSetData() - initiate clear ScopeSet Data");
		ServiceTracker<IModelApiProvider, IModelApiProvider> serviceTracker = null;
		try {
			serviceTracker = new ServiceTracker<>(Activator.getContext(), IModelApiProvider.class.getName(), null);
			serviceTracker.open();
			IModelApiProvider modelApi = serviceTracker.getService();
			if (modelApi == null) {
				throw new NullPointerException("clearScopeSetData() - Model API not found");
			}

			// access entry association.
			List<AccessEntry> accessEntry = modelApi.getAccessEntries();
			if (accessEntry == null || accessEntry.isEmpty()) {
				logger.debug("clearScopeSetData() - access entry is empty");
			}else{
				for(AccessEntry aEntry:accessEntry){
					modelApi.deleteAccessEntry(aEntry);
				}
			}

			List<ScopeSet> scopeSetList = modelApi.getScopeSets(false);
			if (scopeSetList == null || scopeSetList.isEmpty()) {
				// scopeSet is empty.
			}else{
				for(ScopeSet scopeSet:scopeSetList){
					modelApi.deleteScopeSet(scopeSet);
				}
			}
			
			// Removing the SSH Keys after removing the ScopeSet Data
			ScopeSetSshKeyManager.removeKeys();

		} catch (Exception e) {
			logger.error("clearScopeSetData() - error seen while deleting existing scopeSet and credentials");
		}
		finally {
			if (serviceTracker != null) {
				serviceTracker.close();
			}
		}
	}

	/**
	 * Rebuilds what backupScopeSetData saved: it clears the live data, imports credentials.bin
	 * with its TADDMSec.properties key file, then imports scopes.xml. It returns false at the
	 * first command that fails; restoreError_ is set to true before either step and is not reset
	 * here.
	 */
	public static boolean restoreScopeSetData()
	{
		logger.debug("restoreScopeSetData() - Restoring previous credentials..");
		NativeCommand nativeCommand = new NativeCommand();

		clearScopeSetData();

		restoreError_ = true;

		TaddmCredentialProperties instance = TaddmCredentialProperties.getInstance();
		String taddmPassword = instance.getTADDMPassword();

		//-------------- Restore 1. Credentials
		String command = "sudo -u taddmusr " + AUTHCONFIG_SH
				+ " -u " + "administrator"
				+ " -p " + taddmPassword
				+ " -m " + " -f " + "/home/taddmusr/dbtools" + "/credentials.bin"
				+ " -k " + "/home/taddmusr/dbtools" + "/TADDMSec.properties";
		int rc = nativeCommand.exec(command);
		if (rc == 0) {
			logger.debug("restoreScopeSetData() - Credentials restored!");
		} else {
			logger.error("restoreScopeSetData() - Credentials failed to restore! " + nativeCommand.getCommandOutput());
			return false;
		}

		//-------------- Restore 2. Scopes
		command = "sudo -u taddmusr " + DATAMOVER_SH
				+ " -u " + "administrator"
				+ " -p " + taddmPassword
				+ " -a import "
				+" -t scope " + " -f " + "/home/taddmusr/dbtools" + "/scopes.xml";
		rc = nativeCommand.exec(command);
		if (rc == 0) {
			logger.debug("restoreScopeSetData() - Scopes restored!");
			return true;
		} else {
			logger.error("restoreScopeSetData() - scopes couldn't be restore, operation failed! ("+ nativeCommand.getCommandOutput() +").");
			return false;
		}

	}

	@Override
	public String toString() {
		// This text appears in the activate, deactivate and checkAlive messages through NLS.bind.
		StringBuilder builder = new StringBuilder();
		builder.append("DatamoverProvider [alive_=");
		builder.append(alive_);
		builder.append(", serviceId_=");
		builder.append(serviceId_);
		builder.append("]");
		return builder.toString();
	}
}
