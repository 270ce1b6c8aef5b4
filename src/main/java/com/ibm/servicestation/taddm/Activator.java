package com.ibm.servicestation.taddm;

import com.ibm.servicestation.discovery.SensorProperties;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.model.IModelApiConstants;
import com.ibm.servicestation.taddm.properties.CollationProperties;
import com.ibm.servicestation.taddm.utils.LicenseKeyUtils;
import com.ibm.servicestation.taddm.utils.TaddmCustomScripts;
import com.ibm.servicestation.utils.FileHelper;
import com.ibm.servicestation.utils.TaddmCredentialProperties;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.prefs.Preferences;

/**
 * The TADDM plugin
 */
public class Activator extends Plugin implements IModelApiConstants, ITaddmConstants {

	/**
	 * Marker string kept in the class; it is not referenced by the code in this file.
	 */
	static final String COPYRIGHT = "IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright IBM Corp. 2011, 2022"; //$NON-NLS-1$

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	private static BundleContext context_;

	private static Activator plugin_;

	/**
	 * The plugin ID
	 */
	public static final String PLUGIN_ID = "com.ibm.servicestation.taddm"; //$NON-NLS-1$

	/**
	 * Name of the raw data directory under the workspace
	 */
	public static final String RAW_DATA_DIR = "rawdata"; //$NON-NLS-1$

	// taddm dist directory
	private final static String TADDM_HOME_DIR = "/opt/ibm/taddm/dist"; //$NON-NLS-1$

	// taddm bin directory
	private final static String TADDM_BIN_DIR = TADDM_HOME_DIR + "/bin"; //$NON-NLS-1$

	// taddm/support directory
	private final static String TADDM_SUPPORT_DIR = TADDM_HOME_DIR + "/support"; //$NON-NLS-1$

	// taddm/support/bin directory
	private final static String TADDM_SUPPORT_BIN_DIR = TADDM_SUPPORT_DIR + "/bin"; //$NON-NLS-1$

	// taddm/logs directory
	private final static String TADDM_LOGS_DIR = TADDM_HOME_DIR + "/log"; //$NON-NLS-1$

	// taddm/installLogs directory
	private final static String TADDM_INSTALL_LOGS_DIR = "/opt/ibm/taddm/installLogs"; //$NON-NLS-1$

	// taddm/etc directory
	private final static String TADDM_PROPS_DIR = TADDM_HOME_DIR + "/etc"; //$NON-NLS-1$

	// taddm/log/sensors directory
	private final static String TADDM_SENSOR_LOGS_DIR = TADDM_LOGS_DIR + "/sensors"; //$NON-NLS-1$

	/**
	 * Get the raw data directory in the workspace, creating it if needed
	 * 
	 * @return {@link File} reference to the data directory.
	 */
	public static File getDataDir() {
		// Fails with NullPointerException rather than returning null, because a relative "rawdata"
		// directory would otherwise be created under the process working directory.
		File ws = getWorkspace();
		if (ws == null) {
			throw new NullPointerException("Missing workspace location"); //$NON-NLS-1$
		}

		File f = new File(ws, RAW_DATA_DIR);
		// The result of mkdirs is not checked, so the returned File may not exist if creation
		// failed.
		if (!f.exists()) {
			f.mkdirs();
		}

		return f;
	}

	/**
	 * Returns the shared instance.
	 * 
	 * @return The plugin
	 */
	public static Activator getDefault() {
		return plugin_;
	}

	/**
	 * Returns the bundle context
	 * 
	 * @return context
	 */
	public static BundleContext getContext() {
		return context_;
	}

	/**
	 * Gets the names of the resources in a bundle directory.
	 * 
	 * @param bundle
	 *            - the plugin to search
	 * @param path
	 *            - the path relative to the root of the bundle
	 * @return string paths of the resources in the path.
	 */
	public static List<String> getResourcePaths(Bundle bundle, String path) {
		// Bundle.getEntryPaths returns a raw Enumeration, hence the unchecked cast; it returns
		// null when the path has no entries.
		@SuppressWarnings("unchecked")
		final Enumeration<String> e = bundle.getEntryPaths(path);
		// Callers get an empty list instead of null when the directory is missing or empty.
		if (e == null) {
			return Collections.emptyList();
		}
		return Collections.list(e);
	}

	/**
	 * Gets the names of the resources in a bundle directory relative to the local plugin.
	 * 
	 * @param path
	 *            - the path relative to the root of the bundle
	 * @return string paths of the resources in the path.
	 */
	public static List<String> getResourcePaths(String path) {
		// Requires the plugin to be started; getDefault() is null before start and after stop.
		return getResourcePaths(getDefault().getBundle(), path);
	}

	/**
	 * Gets the URL for a resource in a specific bundle
	 * 
	 * @param bundle
	 *            - the bundle
	 * @param name
	 *            - the resource
	 * @return the {@link URL} reference to the resource. null if the resource cannot be found
	 */
	public static URL getResourceUrl(Bundle bundle, String name) {
		// A null bundle or name yields null, the same as a resource that is not found.
		if ((name == null) || (bundle == null)) {
			return null;
		}
		URL url = null;

		// Any exception from getEntry, such as one from a bundle that is no longer installed, is
		// treated as "not found".
		try {
			url = bundle.getEntry(name);
		} catch (Exception e) {
			// Do nothing
		}
		return url;
	}

	/**
	 * Gets the URL for a resource in the current bundle
	 * 
	 * @param name
	 *            - the resource
	 * @return the {@link URL} reference to the resource. null if the resource cannot be found
	 */
	public static URL getResourceUrl(String name) {
		return getResourceUrl(getDefault().getBundle(), name);
	}

	/**
	 * Get the state directory for the plugin
	 * 
	 * @return the state location of the plugin
	 */
	public static IPath getStateDir() {
		// Platform.getStateLocation creates the per-bundle state directory under the workspace
		// metadata if needed.
		return Platform.getStateLocation(getDefault().getBundle());
	}

	/**
	 * Get the TADDM base directory.
	 * 
	 * @return a {@link File} reference to the base directory.
	 */
	public static File getTaddmHomeDir() {
		// These TADDM paths are fixed absolute locations and do not depend on the workspace or the
		// bundle.
		return new File(TADDM_HOME_DIR);
	}

	/**
	 * Get the Taddm base directory path
	 * 
	 * @return the string representation of the base directory path.
	 */
	public static String getTaddmHomeDirPath() {
		return TADDM_HOME_DIR;
	}

	/**
	 * Get the TADDM log directory
	 * 
	 * @return the log directory <code>File</code>
	 */
	public static File getTaddmLogsDir() {
		return new File(TADDM_LOGS_DIR);
	}

	/**
	 * Get the string representation of the TADDM log directory path.
	 * 
	 * @return the string path to the log directory.
	 */
	public static String getTaddmLogsDirPath() {
		return TADDM_LOGS_DIR;
	}

	/**
	 * Get the location of the Taddm installation log directory.
	 * 
	 * @return {@link File} reference to the install logs directory.
	 */
	public static File getTaddmInstallLogsDir() {
		return new File(TADDM_INSTALL_LOGS_DIR);
	}

	/**
	 * Get the location of the Taddm sensor log files
	 * 
	 * @return {@link File} reference to the sensor log location.
	 */
	public static File getTaddmSensorLogsDir() {

		return new File(TADDM_SENSOR_LOGS_DIR);
	}

	/**
	 * Get the Taddm property directory
	 * 
	 * @return a file reference to the properties directory.
	 */
	public static File getTaddmPropertiesDir() {
		return new File(TADDM_PROPS_DIR);
	}

	/**
	 * Get the string representation of the Taddm property directory
	 * 
	 * @return the string representation of the Taddm property directory.
	 */
	public static String getTaddmPropertiesDirPath() {
		return TADDM_PROPS_DIR;
	}

	/**
	 * Get the Taddm binary directory
	 * 
	 * @return a reference to the Taddm bin directory.
	 */
	public static File getTaddmBinDir() {
		return new File(TADDM_BIN_DIR);
	}

	/**
	 * Get the string representation of the Taddm binary directory.
	 * 
	 * @return the string representation of the Taddm binary directory.
	 */
	public static String getTaddmBinDirPath() {
		return TADDM_BIN_DIR;
	}

	/**
	 * Get the location of the Taddm support binary directory.
	 * 
	 * @return the file reference to the support binary directory.
	 */
	public static File getTaddmSupportBinDir() {
		return new File(TADDM_SUPPORT_BIN_DIR);
	}

	/**
	 * Get the string representation of the Taddm support binary directory.
	 * 
	 * @return the string representation of the support binary directory.
	 */
	public static String getTaddmSupportBinDirPath() {
		return TADDM_SUPPORT_BIN_DIR;
	}

	/**
	 * Utility method to get the workspace location
	 * 
	 * @return the location of the eclipse workspace, or null if it is not available
	 */
	public static File getWorkspace() {
		// Platform.getLocation can throw IllegalStateException when the platform is not running;
		// both that case and an unset instance location map to null.
		try {
			IPath ws = Platform.getLocation();
			if (ws == null) {
				return null;
			}

			return ws.toFile();
		} catch (IllegalStateException e) {
			return null;
		}
	}

	/**
	 * Get the modification timestamp of the plugin
	 * 
	 * @return the timestamp for when the plugin was last modified
	 */
	public static long getLastModified() {
		return getDefault().getBundle().getLastModified();
	}

	/**
	 * Get the preferences for the plug-in
	 * 
	 * @return a preferences node for the plug-in
	 */
	public Preferences getPreferences() {
		// Instance scope stores values per workspace; changes persist only once flushed, which
		// stop() does.
		return InstanceScope.INSTANCE.getNode(PLUGIN_ID);
	}

	/**
	 * Get preferences for the plug-in or any of its nodes
	 * 
	 * @param path
	 *            - the path through the preference tree
	 * @return the {@link Preferences} node
	 */
	public Preferences getPreferences(String path) {
		// node() creates missing intermediate nodes; a path starting with "/" is taken as
		// absolute, not relative to this plugin's node.
		return getPreferences().node(path);
	}

	/**
	 * Sets the shared instance and context right after super.start so the collation, credential,
	 * script and license initializers below can use getDefault() and getContext(). The debug
	 * "started" message is logged before the chmod and license steps, so it does not mean those
	 * steps succeeded.
	 */
	@Override
	public void start(BundleContext ctx) throws Exception {
		super.start(ctx);
		Activator.plugin_ = this;
		Activator.context_ = ctx;
		if (logger.isDebugEnabled()) logger.debug(NLS.bind(Messages.plugin_starting, ctx.getBundle().getSymbolicName()));

		// Initialize the collation properties 
		CollationProperties.init();
		// These calls run after CollationProperties.init(), which they rely on having loaded the
		// collation properties.
		CollationProperties.addDynamicLoggingPropertyToCollation();
		CollationProperties.addSensorPropertyToCollation();
		CollationProperties.addSensorTimeoutPropertyToCollation();
		CollationProperties.addHmcSensorDiskDriveCollectionToCollation();
		CollationProperties.addIvmSensorDiskDriveCollectionToCollation();
		CollationProperties.addViosSensorDiskDriveCollectionToCollation();
		CollationProperties.updateSplitLogRetention();
		// Initialize the TADDM credential properties
		TaddmCredentialProperties.init();
		// Read the custom scripts.properties
		TaddmCustomScripts.init();
		if (logger.isDebugEnabled()) logger.debug(NLS.bind(Messages.plugin_started, ctx.getBundle().getSymbolicName()));

		// Always set the permissions to these resources on start
		FileHelper.chmod(getStateDir().toFile(), "755");

		// The overridden sensor properties file is optional, so chmod is applied only when it
		// exists; the state directory always gets 755 on every start.
		if (SensorProperties.OVERRIDDEN_PROPERTIES_FILE.exists()) {
			FileHelper.chmod(SensorProperties.OVERRIDDEN_PROPERTIES_FILE, "755");
		}

		// Initialize the license key class
		LicenseKeyUtils.init();
	}

	/**
	 * Preferences are flushed while plugin_ is still set, and a flush failure is only logged so
	 * the static fields are still cleared and super.stop still runs. After this, getDefault() and
	 * getContext() return null, and the single-argument resource helpers throw
	 * NullPointerException.
	 */
	@Override
	public void stop(BundleContext ctx) throws Exception {
		if (logger.isDebugEnabled()) logger.debug(NLS.bind(Messages.plugin_stopping, ctx.getBundle().getSymbolicName()));

		// Save the preferences
		try {
			getPreferences().flush();
		} catch (Throwable t) {
			logger.error("Error saving preferences", t); //$NON-NLS-1$
		}

		Activator.plugin_ = null;
		Activator.context_ = null;

		super.stop(ctx);
		if (logger.isDebugEnabled()) logger.debug(NLS.bind(Messages.plugin_stopped, ctx.getBundle().getSymbolicName()));
	}

}
