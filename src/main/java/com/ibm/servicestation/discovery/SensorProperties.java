package com.ibm.servicestation.discovery;

import java.io.File;

/**
 * The discovery sensor properties: values come from the default sensor properties
 * file unless the overridden properties file in the plug-in's state directory gives them.
 */
public class SensorProperties {

	/** The file whose values override the default sensor properties (optional). */
	public static final File OVERRIDDEN_PROPERTIES_FILE = new File(
			"/opt/ibm/servicestation/workspace/.metadata/.plugins/com.ibm.servicestation.taddm/overriddenServiceStationSensor.properties");

	/** The sensor properties read through this class, each with its key and default value. */
	public enum SensorProperty {
		/**
		 * Each constant pairs a property key with its default value.
		 */
		HTTP_CONNECTIONS_ONLY_PROPERTY("com.ibm.servicestation.taddm.sensors.httpConnectionsOnly", "false"),
		HTTPS_PORT_10("com.ibm.servicestation.taddm.sensors.httpsPort.tls10", "enabled"),
		HTTPS_PORT_11("com.ibm.servicestation.taddm.sensors.httpsPort.tls11", "enabled"),
		HTTPS_PORT_12("com.ibm.servicestation.taddm.sensors.httpsPort.tls12", "enabled"),
		HTTPS_PORT_13("com.ibm.servicestation.taddm.sensors.httpsPort.tls13", "enabled");

		private final String key_;
		private final String defaultValue_;

		SensorProperty(String key, String defaultValue) {
			key_ = key;
			defaultValue_ = defaultValue;
		}
	}

	// Reads the default and overridden files (same files and rules).
	private final com.ibm.servicestation.taddm.sensors.common.SensorProperties files_ =
			new com.ibm.servicestation.taddm.sensors.common.SensorProperties();

	/** Returns the trimmed value of the property, or its default value when no file gives one. */
	public String getValueOf(SensorProperty property) {
		String value = files_.getProperty(property.key_);
		// Only null falls back to the default, e.g. HTTPS_PORT_12 then gives "enabled". Any other
		// returned value, even an empty one, is used.
		return value != null ? value : property.defaultValue_;
	}
}
