/*
 * Runs TADDM CMDB queries described by a ModelQuery, returning model objects or writing XML to a
 * stream, a file or a UTF-8 string. The string and file variants create and close their own stream
 * and delegate to the stream variant, which forwards the query text and depth. init sets
 * com.collation.home to the plug-in state directory when the property is unset, after filling that
 * directory with bundled etc files and a log folder.
 */
package com.ibm.servicestation.taddm.utils;

import com.collation.platform.model.ModelObject;
import com.collation.proxy.api.client.ApiException;
import com.collation.proxy.api.client.CMDBApi;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.taddm.Activator;
import com.ibm.servicestation.taddm.ITaddmConstants;
import com.ibm.servicestation.utils.FileHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Helper methods for Collation utilities.
 */
public class CollationUtils implements ITaddmConstants {
    /**
     * Logger.
     */
    private static Log logger = Log.getLog(CollationUtils.class);

    /**
     * Find objects.
     *
     * @param api
     *            CMDB API.
     * @param query
     *            Query.
     * @return com.collation.platform.model.ModelObject[] Model objects.
     * @throws ApiException
     */
    public static ModelObject[] findObjects( final CMDBApi api, final ModelQuery query ) throws ApiException {
        // Passes the query text and its fill flag; the two trailing arguments are left null.
        return api.find( query.getQuery(), query.isFill(), null, null );
    }

    /**
     * Find XML.
     *
     * @param query
     *            Query.
     * @return java.lang.String XML.
     * @throws ApiException
     */
    public static String findXML( final CMDBApi api, final ModelQuery query ) throws ApiException {
        // Collects the whole XML result in memory before decoding it; if the encoding is rejected,
        // the trace is printed and null is returned.
        final ByteArrayOutputStream os = new ByteArrayOutputStream();

        try {
            findXML( api, query, os );

            return os.toString( "UTF8" );
        } catch ( final UnsupportedEncodingException e ) {
            e.printStackTrace();
        } finally {
            if ( os != null ) {
                try {
                    os.close();
                } catch ( final IOException e ) {
                }
            }
        }

        return null;
    }

    /**
     * Find XML.
     *
     * @param query
     *            Query.
     * @param file
     *            File.
     * @throws ApiException
     */
    public static void findXML( final CMDBApi api, final ModelQuery query, final File file ) throws ApiException {
        FileOutputStream os = null;

        try {
            // Opening the stream creates or truncates the file. An IOException becomes an
            // ApiException, and the stream is closed in finally with close errors ignored.
            os = new FileOutputStream( file );

            api.findXML( query.getQuery(), query.getDepth(), 2, null, null, null, null, null, os );
        } catch ( final IOException e ) {
            throw new ApiException( e );
        } finally {
            if ( os != null ) {
                try {
                    os.close();
                } catch ( final IOException e ) {
                }
            }
        }
    }

    /**
     * Find XML.
     *
     * @param query
     *            Query.
     * @param stream
     *            Output stream.
     * @throws ApiException
     */
    public static void findXML( final CMDBApi api, final ModelQuery query, final OutputStream stream )
            throws ApiException {
        // The caller owns stream: it is written to here but not closed.
        api.findXML( query.getQuery(), query.getDepth(), 2, null, null, null, null, null, stream );
    }

    /**
     * Initialize Collation utilities.
     */
    public static void init() {
        final File root = Activator.getStateDir().toFile();
        // Setup runs only when the property is unset, so an externally supplied home is left
        // untouched.
        final String home = System.getProperty( "com.collation.home" );

        if ( home == null ) {
            /* create etc dir */
            final File etc = new File( root, "etc" );
            etc.mkdirs();

            /* list resources */
            final List<String> paths = Activator.getResourcePaths( "etc" );

            /* copy files */
            for ( final String path : paths ) {
                final File target = new File( root, path );

                // Existing files are not overwritten, so edits made in the state directory are
                // kept; a failed copy is logged and the loop goes on with the next path.
                if ( !target.exists() ) {
                    if ( logger.isDebugEnabled() ) {
                        logger.debug( "Copying " + path + " to " + target );
                    }

                    try {
                        FileHelper.copy( target, Activator.getResourceUrl( path ) );
                    } catch ( final IOException e ) {
                        logger.error( "Copying " + path + " to " + target, e );
                    }
                }
            }

            /* create the log dir. */
            final File log = new File( root, "log" );
            log.mkdirs();

            // Set only after the files and log dir exist, so a second call skips the whole block.
            System.setProperty( "com.collation.home", root.getAbsolutePath() );
        }

        final String s = System.getProperty( "com.collation.home" );
        // Printed to standard output on every call, and to the debug log as well.
        System.out.println( "Collation home is: " + s );

        if ( logger.isDebugEnabled() ) {
            logger.debug( "Collation home is: " + s );
        }
    }
}
