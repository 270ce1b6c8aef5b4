package com.ibm.servicestation.taddm.backup;

import com.ibm.servicestation.backup.IBackupProvider;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.taddm.Activator;
import com.ibm.servicestation.taddm.ITaddmConstants;
import com.ibm.servicestation.taddm.Messages;
import com.ibm.servicestation.utils.FileAccessControlList;
import com.ibm.servicestation.utils.FileHelper;
import com.ibm.servicestation.utils.NativeCommand;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.lang.invoke.MethodHandles;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.osgi.util.NLS;

/**
 * Base class for subclasses that backup and restore TADDM by invoking
 * scripts like authconfig.sh and datamover.sh.
 */
public abstract class ScriptBasedProvider
    implements IBackupProvider, ITaddmConstants
{
    static final String COPYRIGHT =
        "Example Corp Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

    /**
     * Each class takes its own logger from its lookup class, so subclasses with their own logger
     * log under their own name.
     */
    private static Log logger = Log.getLog( MethodHandles.lookup().lookupClass() );

    //defines whether a possible datamover restore error occured
    protected static boolean restoreError_ = false;
    //defines whether the backup completed successfully
    protected static boolean backupSuccess_ = false;
    //indicate whether we already ran init() or not
    protected static boolean init_ = false;

    //directory used to backup files in the zip
    public static final String BACKUP_DIRECTORY = "/home/taddmusr/dbtools";
    public static final String CREDS_FILE = "/credentials.bin";
    public static final String SCOPES_FILE = "/scopes.xml";
    public static final String PROPS_FILE = "/TADDMSec.properties";

    //authconfig.sh: dump and restore command templates
    public static final String AUTHCONFIG_SH = Activator.getTaddmBinDirPath() + File.separator + "authconfig.sh";
    /**
     * NLS.bind placeholders, filled by position: {0} script, {1} user, {2} password, {3} file.
     * Changing their order changes the command line.
     */
    public static final String AUTHCONFIG_DUMP = "{0} -u {1} -p {2} -o -d -f {3}";
    /**
     * The restore template takes a fifth argument, {4}, that the dump template does not.
     */
    public static final String AUTHCONFIG_RESTORE = "{0} -u {1} -p {2} -m -f {3} -k {4}";

    //datamover.sh script path
    public static final String DATAMOVER_SH = Activator.getTaddmBinDir() + File.separator + "datamover.sh";


    /**
     * Called to do any initialization tasks for export/import providers.
     */
    protected synchronized void init() {
        // init_ is static, so the permission changes run once for all subclasses in this class
        // loader, not once per instance.
        if( !init_ ) {
            // Restrict the /home/taddmusr directory and grant tsa read access.
            FileHelper.chmod( "/home/taddmusr", "740" );
            // Applied after the chmod to 740, so tsa gets read access through the ACL even though
            // other users have none.
            FileAccessControlList.set( "/home/taddmusr", "tsa", "r" );
            init_ = true;
        }
    }

    /**
     * Copies a single entry from a zip to a local file.
     *
     * @param localFile    The local file to create.
     * @param zip          The zip from which to extract the entry
     * @param entryName    The entry to extract from the zip data file.
     *
     * @return The number of files actually copied. Will be 0 or 1.
     */
    protected int copy( File localFile, ZipFile zip, String entryName ) {
        if( logger.isDebugEnabled() )
            logger.debug( NLS.bind( Messages.script_copy_local_begin, localFile, entryName ) );

        int count = 0;

        BufferedInputStream bis = null;
        try {
            // A fresh entry built from the name is enough for getInputStream, which looks it up by
            // name. isDirectory() is true only when the name ends in '/'.
            ZipEntry entry = new ZipEntry( entryName );
            if( entry.isDirectory() )
                throw new UnsupportedOperationException( "Zip directories not supported" );
            // Refuses to write over a local directory rather than replacing it.
            if( localFile.isDirectory() )
                throw new UnsupportedOperationException( "Local FS directories not supported" );

            bis = new BufferedInputStream( zip.getInputStream( entry ) );
            FileHelper.copy( localFile, bis );
            // Only counted once FileHelper.copy returns, so any failure leaves the result at 0.
            count++;
        }
        catch( Exception e ) {
            // Errors are logged and swallowed. Callers must check the returned count, because
            // nothing is thrown.
            logger.error( NLS.bind( Messages.script_copy_local_error, localFile, e ), e );
        }
        finally {
            // The stream is closed on every path, including when the entry could not be opened.
            if( bis != null ) {
                try {
                    bis.close();
                }
                catch( Exception e ) {
                    // Ignore...safe to say whatever problem we had took care of the closing.
                }
            }
        }

        if( logger.isDebugEnabled() )
            logger.debug( NLS.bind( Messages.script_copy_local_end, localFile, localFile.exists() ) );
        return count;
    }

    /**
     * Copies a local file into a new entry of a zip stream.
     *
     * @throws Exception if the file is missing or could not be copied
     */
    protected void copy( ZipOutputStream zip, String entryName, File localFile ) throws Exception {
        if( logger.isDebugEnabled() )
            logger.debug( NLS.bind( Messages.script_copy_zip_begin, entryName, localFile ) );

        try {
            // Checked before putNextEntry so a missing file never leaves an empty entry in the
            // zip.
            if( !localFile.exists() ) {
                throw new FileNotFoundException( localFile.getAbsolutePath() );
            }

            ZipEntry entry = new ZipEntry( entryName );
            zip.putNextEntry( entry );
            try {
                FileHelper.copy( zip, localFile );
            }
            finally {
                // The entry is closed even when the copy fails, so the zip stream stays ready for
                // the next entry. The error still propagates.
                zip.closeEntry();
            }
        }
        catch( Exception e ) {
            logger.error( NLS.bind( Messages.script_copy_zip_error, entryName, e ), e );
            // Unlike extraction, a failure here is rethrown so the whole backup can fail.
            throw e;
        }
        if( logger.isDebugEnabled() )
            logger.debug( NLS.bind( Messages.script_copy_zip_end, entryName ) );
    }

    /**
     * Wrapper around NativeCommand.execWait.
     *
     * @param command the command line to run
     * @throws Exception if the command could not be run, or when it ends with a non-zero exit code
     */
    protected void exec( String command ) throws Exception {
        int exitCode = 0;
        try {
            NativeCommand nativeCommand = new NativeCommand();
            exitCode = nativeCommand.execWait( command );
            // Command output is logged at debug level whether or not the command succeeded.
            logger.debug( nativeCommand.getCommandOutput() );
        }
        catch( Exception e ) {
            logger.error( NLS.bind( Messages.script_exec_error, e ), e );
            throw e;
        }
        if( logger.isDebugEnabled() )
            logger.debug( NLS.bind( Messages.script_exec_end, exitCode ) );
        // A non-zero exit becomes an exception whose message reuses the end message and includes
        // the code.
        if( exitCode != 0 )
            throw new Exception( NLS.bind( Messages.script_exec_end, exitCode ) );
    }
}
