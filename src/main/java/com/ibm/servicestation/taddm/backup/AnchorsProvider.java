/*
 * Backs up and restores TADDM anchors through a ZIP archive as a backup provider service. On
 * backup, record captures the anchors as text through AnchorsHelper and stores them as one archive
 * entry. On restore, prepare reads that entry line by line into the playback arguments held in the
 * args field, commit replays them, and rollback discards them. Because these methods are
 * synchronized, the args set by prepare is seen by the commit or rollback that follows. When the
 * AnchorsHelper support file is missing, record writes no entry and commit replays nothing.
 */
package com.ibm.servicestation.taddm.backup;

import com.ibm.servicestation.backup.IBackupProvider;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.taddm.ITaddmConstants;
import com.ibm.servicestation.taddm.Messages;
import com.ibm.servicestation.taddm.utils.AnchorsHelper;
import com.ibm.servicestation.utils.TaddmCredentialProperties;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.osgi.service.component.ComponentContext;

/**
 * ServiceStation service that performs backup and restore of the TADDM anchors.
 */
public class AnchorsProvider implements IBackupProvider, ITaddmConstants {
	
	/*============================================================================================*/
	/* Fields */
	/*============================================================================================*/
	
	private static final String COPYRIGHT = "Licensed Materials - Property of IBM\n\n(C) Copyright IBM Corp. 2011. All Rights Reserved.\n\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with IBM Corp.";  //$NON-NLS-1$
	private static Log logger = Log.getLog(AnchorsProvider.class);
	
	/** Where anchors are stored when they are backed up. */
	private static final String ANCHORS_BACKUP_FILE = "backup/taddm/anchors.txt"; //$NON-NLS-1$
	
	/** Flag indicating if the service is alive or not. Set via activate/deactivate. */
	private boolean alive;
	/** Service id of the service when it was started. */
	private Long serviceId;
	/** Command line arguments for running playback during restore. */
	private List<String> args;
	
	/*============================================================================================*/
	/* Activation */
	/*============================================================================================*/
	
	/**
	 * Service activation method, called by OSGi container.
	 * @param ctx the service context
	 */
	protected void activate(ComponentContext ctx){
		// Only toString reads alive and serviceId, so these fields serve logging alone.
		this.alive = true;
		Dictionary props = ctx.getProperties();
		// The container gives service.id as a Long; a value of another type would make this cast
		// throw ClassCastException.
		this.serviceId = (Long) props.get("service.id"); //$NON-NLS-1$
		if(logger.isDebugEnabled()){
			logger.debug(NLS.bind(Messages.service_activate, this, props));
		}
	}
	
	/*============================================================================================*/
	/* Methods */
	/*============================================================================================*/
	
	/**
	 * Clean up after a transaction
	 */
	private void cleanup(){
		// A null args tells commit there is nothing to replay, so clearing it here drops anything
		// left by an earlier prepare.
		args = null;
	}
	
	/*============================================================================================*/
	/* Restore methods */
	/*============================================================================================*/

	/* (non-Javadoc)
	 * @see com.ibm.servicestation.backup.IBackupProvider#commit()
	 */
	public synchronized void commit() {
		if(logger.isDebugEnabled()){
			logger.debug(Messages.restore_commit_begin);
		}
		
		if(args == null){
			logger.debug(Messages.restore_not_needed);
		} else {
			// Playback anchors
			File file = AnchorsHelper.getSupportFile();
			// The support file is checked again because it may have been removed after prepare
			// stored args; without it nothing is replayed.
			if(!file.exists()){
				logger.error(Messages.restore_commands_no_support);
			} else {
				// Inserting at index 0 in reverse order puts the flags first: a list "x" becomes
				// "-Cg","x" and then "-Ca","-Cg","x". args is not cleared here, so it stays set
				// until the next prepare or rollback resets it.
				args.add(0, "-Cg"); //$NON-NLS-1$
				args.add(0, "-Ca"); //$NON-NLS-1$
				
				// A playback failure is only logged, so the caller of commit never sees it.
				try {
					AnchorsHelper.playback(args, "administrator", TaddmCredentialProperties.getInstance().getTADDMPassword()); //$NON-NLS-1$ //$NON-NLS-2$
				} catch(Exception e){
					logger.error(NLS.bind(Messages.restore_commit_error, e), e);
				}
			}
		}
		
		if(logger.isDebugEnabled()){
			logger.debug(Messages.restore_commit_end);
		}
	}

	/**
	 * Service deactivation method, called by OSGi container.
	 */
	protected void deactivate(){
		if(logger.isDebugEnabled()){
			logger.debug(NLS.bind(Messages.service_deactivate, this));
		}
		this.alive = false;
	}

	/* (non-Javadoc)
	 * @see com.ibm.servicestation.backup.IBackupProvider#prepare(java.util.zip.ZipFile)
	 */
	public synchronized IStatus prepare(ZipFile zip) {
		if(logger.isDebugEnabled()){
			logger.debug(Messages.restore_prepare_begin);
		}
		
		// Clean up from last time...
		cleanup();
		
		// An exception while reading the archive returns ERROR, leaving args null.
		IStatus status = Status.OK_STATUS;
		try {
			List<String> targs = recoverPlaybackArgs(zip);
			// An empty list, which is also what a missing anchors entry gives, returns INFO with
			// code 1 and leaves args null, so commit does nothing.
			if(targs.isEmpty()){
				logger.info(Messages.restore_not_needed);
				status = new Status(Status.INFO, "com.ibm.servicestation.taddm", 1, null, null); //$NON-NLS-1$
			} else {
				File file = AnchorsHelper.getSupportFile();
				// args is stored only when it can be replayed; without the support file the result
				// is WARNING and commit will skip the restore.
				if(file.exists()){
					this.args = targs;
				} else {
					logger.error(Messages.restore_commands_no_support);
					String msg = Messages.restore_commands_no_support;
					status = new Status(Status.WARNING, "com.ibm.servicestation.taddm", msg); //$NON-NLS-1$
				}
			}
		} catch(Exception e){
			logger.error(NLS.bind(Messages.restore_prepare_error, e));
			status = new Status(IStatus.ERROR, "com.ibm.servicestation.taddm", NLS.bind(Messages.restore_prepare_error, e.toString()), e); //$NON-NLS-1$
		}
		
		if(logger.isDebugEnabled()){
			logger.debug(Messages.restore_prepare_end);
		}
		return status;
	}


	/*============================================================================================*/
	/* Backup methods */
	/*============================================================================================*/

	/* (non-Javadoc)
	 * @see com.ibm.servicestation.backup.IBackupProvider#record(java.util.zip.ZipOutputStream)
	 */
	public synchronized void record(ZipOutputStream zip) throws Exception {
		if(logger.isDebugEnabled()){
			logger.debug(Messages.backup_record_begin);
		}
		
		// With no support file no entry is written, so a later restore of this archive finds no
		// anchors entry.
		File file = AnchorsHelper.getSupportFile();
		if(!file.exists()){
			logger.info(Messages.anchors_support_not_found);
		} else {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The anchors are first gathered in memory, so the ZIP entry is opened only after
			// AnchorsHelper.record has returned without throwing.
			PrintWriter pw = new PrintWriter(new OutputStreamWriter(baos), true);
			try {
				// Record the anchors - we assume the default administrator login...
				AnchorsHelper.record(pw, "administrator", TaddmCredentialProperties.getInstance().getTADDMPassword()); //$NON-NLS-1$ //$NON-NLS-2$
				
				// Write the file
				ZipEntry entry = new ZipEntry(ANCHORS_BACKUP_FILE);
				entry.setComment(Messages.backup_anchors_comment);
				zip.putNextEntry(entry);
				try {
					zip.write(baos.toByteArray());
				} finally {
					try {
						// closeEntry runs even when write fails, so the archive is not left with
						// an open entry; its own failure is ignored.
						zip.closeEntry();
					} catch(IOException e){
						// Ignored
					}
				}
			} catch(Exception e){
				// Failures are logged and not rethrown, so record returns normally despite
				// declaring Exception.
				logger.error(NLS.bind(Messages.backup_record_error, e));
			} finally {
				pw.close();
			}
		}
		
		if(logger.isDebugEnabled()){
			logger.debug(Messages.backup_record_end);
		}
	}
	
	private List<String> recoverPlaybackArgs(ZipFile zip) throws Exception {
		List<String> args = new ArrayList<String>();
		// A missing entry is not an error here: the empty list it yields makes prepare report that
		// no restore is needed.
		ZipEntry entry = zip.getEntry(ANCHORS_BACKUP_FILE);
		if(entry == null){
			logger.warn(NLS.bind(Messages.restore_anchors_file_not_found, ANCHORS_BACKUP_FILE));
		} else {
			BufferedReader bis = null;
			try {
				// Lines are decoded with the platform default charset, the same charset the
				// OutputStreamWriter in record encodes with.
				bis = new BufferedReader(new InputStreamReader(zip.getInputStream(entry)));
				String line;
				while((line = bis.readLine()) != null){
					if(logger.isDebugEnabled()){
						logger.debug(NLS.bind(Messages.restore_anchors_line, line));
					}
					// Each line goes to AnchorsHelper.toPlaybackArgs, which adds to this one list,
					// so the result holds the arguments from every line.
					AnchorsHelper.toPlaybackArgs(args, line);
				}
			} finally {
				if(bis != null){
					try {
						bis.close();
					} catch(Exception e){
						// Ignored
					}
				}
			}
		}
		return args;
	}

	/* (non-Javadoc)
	 * @see com.ibm.servicestation.backup.IBackupProvider#rollback()
	 */
	public synchronized void rollback() {
		if(logger.isDebugEnabled()){
			logger.debug(Messages.restore_rollback_begin);
		}
		// Rollback only drops the prepared arguments, because nothing is replayed before commit.
		cleanup();
		if(logger.isDebugEnabled()){
			logger.debug(Messages.restore_rollback_end);
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString(){
		return String.format("AnchorsProvider [alive=%s, serviceId=%s]", alive, serviceId); //$NON-NLS-1$
	}
}
