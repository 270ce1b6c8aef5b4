package com.ibm.servicestation.utils;

import com.ibm.servicestation.logging.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.util.Properties;

/**
 * The stored credential of the discovery server's administrator. It is read from
 * TaddmCredential.properties in the plug-in's state directory (key TADDM_PASSWORD) by
 * {@link #init()}, which the plug-in calls when it starts.
 */
public class TaddmCredentialProperties {

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	/** The file holding the credential. */
	private static final File PROPERTIES_FILE = new File(
			"/opt/ibm/servicestation/workspace/.metadata/.plugins/com.ibm.servicestation.taddm/TaddmCredential.properties");

	private static final String TADDM_PASSWORD = "TADDM_PASSWORD";

	private static TaddmCredentialProperties instance_;

	private final String password_;

	private TaddmCredentialProperties(String password) {
		password_ = password;
	}

	/** (Re)reads the stored credential. */
	public static synchronized void init() {
		Properties props = new Properties();
		// A missing or unreadable file still yields an instance, with a null password, so
		// getInstance never returns null.
		if (PROPERTIES_FILE.exists()) {
			try (InputStream in = Files.newInputStream(PROPERTIES_FILE.toPath())) {
				props.load(in);
			} catch (IOException e) {
				logger.error("Error reading " + PROPERTIES_FILE, e);
			}
		} else {
			logger.warn("No stored credential: " + PROPERTIES_FILE + " does not exist");
		}
		// Replaces the instance. Callers that kept the old one still see the old password.
		instance_ = new TaddmCredentialProperties(props.getProperty(TADDM_PASSWORD));
	}

	/** Returns the credential read by the last {@link #init()}, reading it first if needed. */
	public static synchronized TaddmCredentialProperties getInstance() {
		// Locked on the class like init, so concurrent first calls read the file only once.
		if (instance_ == null) {
			init();
		}
		return instance_;
	}

	/** Returns the administrator's password, or null when none is stored. */
	public String getTADDMPassword() {
		return password_;
	}
}
