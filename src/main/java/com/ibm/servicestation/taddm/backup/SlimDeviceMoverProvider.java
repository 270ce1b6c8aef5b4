/*
 * Restores SLIM devices from a serialized backup model into the model API, creating one scope set
 * with a PKI credential for each device. Declarative Services calls activate and deactivate to set
 * alive_, and every public method first checks it. prepare loads restoreModel_ from the zip, but
 * only if the static backupSuccess_ flag shared with the base class is set. commit or rollback
 * then consumes that model. commit creates the scope sets only when no restore error has been
 * flagged, and it resets both static flags at its end. record adds nothing to the backup zip.
 */
package com.ibm.servicestation.taddm.backup;

import com.ibm.servicestation.discovery.ScopeSetSshKeyManager;
import com.ibm.servicestation.internal.slim.SlimBackupModel;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.AccessEntry;
import com.ibm.servicestation.model.IModelApiProvider;
import com.ibm.servicestation.model.IpAddressScope;
import com.ibm.servicestation.model.ScopeSet;
import com.ibm.servicestation.slim.SlimDevice;
import com.ibm.servicestation.taddm.Activator;
import com.ibm.servicestation.taddm.ITaddmConstants;
import com.ibm.servicestation.taddm.Messages;

import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Dictionary;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.osgi.service.component.ComponentContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Restores SLIM devices from a backup as scope sets with credentials
 * in a TADDM installation.
 *
 */
public class SlimDeviceMoverProvider extends ScriptBasedProvider implements ITaddmConstants
{
    static final String COPYRIGHT =
            "Example Corp Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

    private static final Log logger
    = Log.getLog( MethodHandles.lookup().lookupClass() );

    /**
     * Set in activate and cleared in deactivate. checkAlive throws IllegalStateException while it
     * is false, so any call before activation or after deactivation fails at once.
     */
    private boolean alive_;

    //the restore model is instantiated in "prepare" and handled in "commit" or "rollback"
    private SlimBackupModel restoreModel_;

    //file that shall contain the content of the restore model object
    private static final String BACKUP_PATH = "backup/slimadmin";
    /**
     * The zip entry name is "backup/slimadmin/backup.ser". prepare treats a zip without this entry
     * as "restore not needed".
     */
    private static final String MODEL_FILE = BACKUP_PATH + "/backup.ser";

    public static final String CREDS_FILE = "/credentials.bin";
    public static final String SCOPES_FILE = "/scopes.xml";

    public SlimDeviceMoverProvider() {
    }

    /**
     * Called by DS when our provider should start work.
     */
    protected void activate( ComponentContext ctx ) {
        alive_ = true;
        Dictionary<String, Object> props = ctx.getProperties();
        if (logger.isDebugEnabled()) {
            logger.debug( NLS.bind( Messages.service_activate, this, props ) );
        }
    }

    /**
     * Guards commit, prepare, record and rollback. It throws instead of returning, so callers get
     * an unchecked exception rather than a status.
     */
    protected final void checkAlive() {
        if (!alive_)
            throw new IllegalStateException(NLS.bind(Messages.no_service, this));
    }

    /**
     * Called by DS when our provider should stop work.
     */
    protected void deactivate( ComponentContext ctx ) {
        if (logger.isDebugEnabled()) {
            logger.debug(NLS.bind(Messages.service_deactivate, this));
        }
        alive_ = false;
    }

    @Override
    public void commit() {
        checkAlive();
        if (logger.isDebugEnabled())
            logger.debug( Messages.restore_commit_begin );

        logger.debug( "SlimDeviceMoverProvider.commit() - New service to restore slim devices as scope sets..." );
        // All three must hold: prepare loaded a model, no restore error was flagged, and the
        // backup succeeded. Otherwise the method only logs and then falls through to reset the
        // flags.
        if (restoreModel_ != null && !restoreError_ && backupSuccess_) {

            //set prefix used to name scope sets and associated credentials
            final String scopeSetNamePrefix = "AdvancedStorage~";
            final String credNamePrefix = "AdvancedStorageCred~";

            // Numbers both the scope set and credential names and the log lines. It grows for
            // every device, including skipped or failed ones, so names can have gaps: if device 2
            // cannot be resolved, device 3 still becomes AdvancedStorage~3.
            int counter = 1;
            //get devices to restore
            List< SlimDevice > slimDevices = restoreModel_.getDevices();
            ServiceTracker< IModelApiProvider, IModelApiProvider > serviceTracker = null;

            logger.debug( "SlimDeviceMoverProvider.commit() - ...restore model found, processing " + slimDevices.size() + " device(s)..." );
            try {

                //access model
                serviceTracker = new ServiceTracker< IModelApiProvider, IModelApiProvider >( Activator.getContext(), IModelApiProvider.class.getName(), null );
                // The tracker must be opened before getService can return anything. The finally
                // block closes it.
                serviceTracker.open();
                IModelApiProvider modelApi = serviceTracker.getService();
                if (modelApi == null) {
                    // The outer catch handles this exception. It skips every device, logs the
                    // error and asks DatamoverProvider to restore the scope set data.
                    throw new NullPointerException("Model API not found");
                }

                //process each device...
                for( SlimDevice slimDevice : slimDevices) {

                    logger.debug( "SlimDeviceMoverProvider.commit() - ...processing device #" + counter + "..." );
                    try {

                        //process device...
                        String address = slimDevice.getIpAddress();
                        String resolvedAddress = null;
                        try {
                            // Accepts either a host name or a literal address and stores the
                            // textual IP. If it cannot be resolved, resolvedAddress stays null and
                            // this device is skipped while the loop goes on.
                            resolvedAddress = InetAddress.getByName( address ).getHostAddress();
                            logger.debug( "SlimDeviceMoverProvider.commit() - ...address resolved: " + address + " => " + resolvedAddress + "." );
                        } catch( UnknownHostException e ) {
                            logger.error( "SlimDeviceMoverProvider.commit() - ...device skipped! (address could not be resolved: " + address + ")." + e );
                        }

                        if( resolvedAddress != null ) {
                            // With counter 4 this gives "AdvancedStorage~4" and
                            // "AdvancedStorageCred~4".
                            String scopeSetName = scopeSetNamePrefix + counter;
                            String credName = credNamePrefix + counter;

                            //create scope set
                            ScopeSet scopeSet = null;
                            // The returned scope set's pid anchors the IP element, and the same
                            // object restricts the credential. Both depend on this call
                            // succeeding.
                            scopeSet = modelApi.addScopeSet(scopeSetName) ;

                            //associate scope set element
                            IpAddressScope scopeElement = new IpAddressScope();
                            scopeElement.setIpAddress(resolvedAddress);
                            // The resolved IP is what gets scanned. The original address string is
                            // kept only as the display name.
                            scopeElement.setDisplayName(address);
                            modelApi.addScopeElement(scopeSet.getPid(), scopeElement, null);

                            // The device certificate becomes the scope set's SSH key, saved with
                            // an empty third argument. The access entry uses PKI host auth with
                            // the device user name and is limited to this scope set, so the key
                            // applies only to this device's address.
                            AccessEntry credential = new AccessEntry();
                            //store the device certificate as the scope set's SSH key
                            ScopeSetSshKeyManager.saveScopeSetSshKey(scopeSet, slimDevice.getCertificate(), "");
                            // Cred properties
                            credential.setAuthClassName("com.collation.platform.security.auth.HostAuth");
                            credential.setName(credName);
                            credential.setScopeRestriction(scopeSet);

                            credential.setProperty("username", slimDevice.getUserName());
                            credential.setProperty("authtype", "authType_pki");
                            modelApi.addAccessEntry(credential);

                            //log success
                            logger.debug( "SlimDeviceMoverProvider.commit() - ...device #" + counter + " successfully restored." );
                        }
                    } catch( Exception e ) {
                        // Exceptions for a single device are caught here, so one failing device
                        // does not stop the others from being restored.
                        logger.error( NLS.bind( Messages.restore_commit_error + " (device #" + counter + ")", e) );
                    }
                    counter++;
                }

            } catch (Exception e) {
                logger.error(NLS.bind(Messages.restore_commit_error, e));
                // Only failures outside the per-device loop reach this point, such as a tracker or
                // model API problem.
                DatamoverProvider.restoreScopeSetData();
            } finally {
                //release no-more-needed resources
                restoreModel_  = null;
                // The tracker is closed even after a failure, and errors while closing are
                // ignored. restoreModel_ is cleared in the same finally block, so a second commit
                // finds nothing to do.
                if (serviceTracker != null) {
                    try {
                        serviceTracker.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        } else {
            logger.debug( "...there is nothing to commit...");
        }

        if (logger.isDebugEnabled())
            logger.debug( Messages.restore_commit_end );
        // These flags are static and shared with the other ScriptBasedProvider subclasses. They
        // are reset on every commit, whether or not any work was done.
        restoreError_ = false;
        backupSuccess_ = false;
    }

    @Override
    public IStatus prepare( ZipFile zip ) {
        checkAlive();

        IStatus status = Status.OK_STATUS;
        if (logger.isDebugEnabled())
            logger.debug( "SlimDeviceMoverProvider.prepare() - " + Messages.restore_prepare_begin );

        // If the backup did not succeed, no model is loaded and OK is still returned. commit then
        // sees a null model and does nothing.
        if (backupSuccess_) {
            // reset the model from any previous execution
            restoreModel_  = null;

            // if restore isn't needed, just bail
            final ZipEntry entry = zip.getEntry(MODEL_FILE);
            if (entry == null) {
                logger.info( "SlimDeviceMoverProvider.prepare() - Restore not needed" );
                // INFO status with no message or exception, signalling that the zip holds nothing
                // for this provider.
                return new Status( IStatus.INFO, "com.ibm.servicestation.taddm", IStatus.INFO, null, null );
            }

            try {
                final InputStream istream = zip.getInputStream(entry);
                // restoreModel_ is assigned only when read succeeds. On failure it stays null and
                // CANCEL_STATUS is returned.
                restoreModel_ = SlimBackupModel.read(istream);
            } catch (Exception e) {
                logger.error( NLS.bind( Messages.restore_prepare_error, e ) );
                status = Status.CANCEL_STATUS;
            }
            if (logger.isDebugEnabled())
                logger.debug( "SlimDeviceMoverProvider.prepare() - " + Messages.restore_prepare_end );
        } else {
            logger.debug( "SlimDeviceMoverProvider.prepare() - Backup Process was not successful" );
        }

        return status;
    }

    @Override
    public void record( ZipOutputStream zip ) throws Exception
    {
        checkAlive();
        // Only checks liveness and writes no entry to the zip; this provider contributes only on
        // the restore side.
        return;
    }

    /**
     * Discards the loaded model and restores scope set data through DatamoverProvider. Unlike
     * commit, it resets restoreError_ but leaves backupSuccess_ unchanged.
     */
    @Override
    public void rollback() {
        checkAlive();
        if (logger.isDebugEnabled())
            logger.debug( "SlimDeviceMoverProvider.rollback() - " + Messages.restore_rollback_begin );

        // Don't need our model anymore.
        restoreModel_ = null;

        //restore the scope set data through the datamover provider
        DatamoverProvider.restoreScopeSetData();

        // get back to original state
        restoreError_ = false;

        if (logger.isDebugEnabled())
            logger.debug( "SlimDeviceMoverProvider.rollback() - " + Messages.restore_rollback_end );
    }

    @Override
    public String toString() {
        // Reports only the liveness flag, which is enough to tell an active instance from a
        // deactivated one in the log lines that print this object.
        return String.format( "SlimDeviceMoverprovider [alive_=%s]", alive_);
    }
}
