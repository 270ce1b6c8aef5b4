/*
 * Supplies connect, read and session timeouts read from collection.properties in the plug-in state
 * directory's etc folder. getInstance copies the bundled default file there when it is missing. It
 * rebuilds the shared instance whenever the file is newer than the last load. Each load layers the
 * state file's values over the bundled defaults, and any key that is missing or not an integer
 * falls back to a built-in constant.
 */
package com.ibm.servicestation.taddm.utils;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.taddm.Activator;
import com.ibm.servicestation.taddm.ITaddmConstants;
import com.ibm.servicestation.taddm.Messages;
import com.ibm.servicestation.utils.FileHelper;

import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.eclipse.core.runtime.IPath;
import org.eclipse.osgi.util.NLS;

public class CollectionProperties implements ITaddmConstants {

  private static Log logger = Log.getLog(CollectionProperties.class);
  private static final String PROPS_FILE_NAME = "collection.properties";
  private static final String DEFAULT_PROPS_FILE = "/data/" + PROPS_FILE_NAME;
  private static final int ONE_SEC = 1000;

  private static final String CONNECT_TIMEOUT_PROP = "servicestation.connect.tmo";
  /**
   * These defaults are milliseconds: 10 * 1000 = 10000, and 4 * 60 * 1000 = 240000.
   */
  private static final int DEFAULT_CONNECT_TIMEOUT_MS = 10 * ONE_SEC;

  private static final String READ_TIMEOUT_PROP = "servicestation.read.tmo";
  private static final int DEFAULT_READ_TIMEOUT_MS = 4 * 60 * ONE_SEC; // 4 min

  private static final String SESSION_TIMEOUT_PROP = "servicestation.session.tmo";
  private static final int DEFAULT_SESSION_TIMEOUT_SEC = 15;

  /**
   * Replaced rather than modified on reload, so a caller holding an older reference keeps the old
   * values.
   */
  private static CollectionProperties instance;
  /**
   * Wall-clock time of the last load, compared with the file's modification time to decide on a
   * reload.
   */
  private long loaded;
  private int connectTmoMS;
  private int readTmoMS;
  /**
   * Held in seconds, unlike the other two timeouts, which are in milliseconds.
   */
  private int sessionTmo;
  private static File propsFile;

  public static synchronized CollectionProperties getInstance() {

    // The path is fixed on the first call and kept for the life of the class.
    if (propsFile == null) {
      IPath path = Activator.getStateDir().append("etc").append(PROPS_FILE_NAME);
      propsFile = path.toFile();
    }
    
    // If the prop file is missing then copy it. It will be then parsed in the
    // load method below
    if ( !propsFile.exists() ) {
      if ( logger.isDebugEnabled() ) {
        logger.debug( NLS.bind( Messages.coll_props_def_write, propsFile ) );
      }

      try {
        FileHelper.copy( propsFile, Activator.getResourceUrl( DEFAULT_PROPS_FILE ) );
      } catch ( Exception e ) {
        logger.error( NLS.bind( Messages.coll_props_def_write_error, propsFile ), e );
      }
    }

    // E.g. a load at time T followed by a save of the file 5 seconds later makes the next call
    // reload. If the file still does not exist, lastModified is 0 and no reload happens.
    if (instance == null || instance.loaded < propsFile.lastModified()) {
      instance = new CollectionProperties();
      instance.load();
    }

    return instance;
  }

  /**
   * Returns defval for null props, a missing key or text Integer.parseInt rejects, e.g. "10s"
   * gives defval. Values are not range-checked, so 0 or negatives pass through.
   */
  private static int getInt(Properties props, String prop, int defval) {

    if (props != null) {
      String s = props.getProperty(prop);

      if (s != null) {
        try {
          return Integer.parseInt(s);
        } catch (Exception e) {
        }
      }
    }

    return defval;
  }

  /**
   * Initialize properties.
   */
  public static void init() {
    getInstance();
  }

  public int getConnectTimeoutMS() {
    return connectTmoMS;
  }

  public int getReadTimeoutMS() {
    return readTmoMS;
  }

  public int getSessionTimeout() {
    return sessionTmo;
  }

  private void load() {
    // Load the bundled defaults first, then the state dir file on top of them
    Properties props = load(load(Activator.getResourceUrl(DEFAULT_PROPS_FILE)), propsFile );

    // Recorded after both files have been read, so a later save of the state file triggers a
    // reload.
    loaded = System.currentTimeMillis();
    readTmoMS = getInt(props, READ_TIMEOUT_PROP, DEFAULT_READ_TIMEOUT_MS );
    connectTmoMS = getInt(props, CONNECT_TIMEOUT_PROP, DEFAULT_CONNECT_TIMEOUT_MS );
    sessionTmo = getInt(props, SESSION_TIMEOUT_PROP, DEFAULT_SESSION_TIMEOUT_SEC );

    if (logger.isDebugEnabled()) {
      logger.debug(NLS.bind(Messages.coll_props_loaded, this));
    }
  }

  private Properties load(Properties defProps, File file) {

    if (logger.isDebugEnabled()) {
      logger.debug(NLS.bind(Messages.coll_props_loading, file));
    }

    try {
      FileReader fr = new FileReader(file);
      try {
        // The bundled Properties act as defaults, so getProperty falls back to them for keys this
        // file lacks; defProps is null if the bundled read failed.
        Properties props = new Properties(defProps);
        props.load(fr);

        return props;
      } finally {
        try {
          fr.close();
        } catch (Exception e) {
        }
      }
    } catch (Exception e) {
      logger.error(NLS.bind(Messages.coll_props_read_error, file), e);
    }

    // On any read failure the bundled defaults are used alone.
    return defProps;
  }

  private Properties load(URL url) {

    if (logger.isDebugEnabled()) {
      logger.debug(NLS.bind(Messages.coll_props_loading, url));
    }

    try {
      InputStream is = url.openStream();
      try {
        Properties props = new Properties();
        props.load(is);

        return props;
      } finally {
        try {
          is.close();
        } catch (Exception e) {
        }
      }
    } catch (Exception e) {
      logger.error(NLS.bind(Messages.coll_props_read_error, url), e);
    }

    // A null result leaves the state file's layer without defaults, and getInt then uses the
    // constants for keys that file lacks.
    return null;
  }

  @Override
  public String toString() {

    return String.format("CollectionProperties [loaded=%s, connectTmo=%s,  readTmo=%s, sessionTmo=%s]", loaded,
        connectTmoMS, readTmoMS, sessionTmo);
  }
}
