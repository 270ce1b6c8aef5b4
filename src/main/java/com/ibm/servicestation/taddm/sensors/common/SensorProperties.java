package com.ibm.servicestation.taddm.sensors.common;

import com.collation.platform.logger.LogFactory;
import com.collation.platform.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.lang.invoke.MethodHandles;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;

/**
 * SensorProperties is responsible for retrieving the sensor properties.
 * Values are read from the default serviceStationSensor properties file
 * unless they are overridden in the overridden properties file.
 */
public class SensorProperties
{
	//The IBM Copyright of this source file.
	static final String COPYRIGHT = Copyright.IBM_COPYRIGHT;

	private static final Class<?> MYCLASS = MethodHandles.lookup().lookupClass();

	private static final String MYCLASS_NAME = MYCLASS.getSimpleName();
	private static Logger LOG = LogFactory.getLogger(MYCLASS);
	
	private final PropertyResourceBundle defaultsBundle;
	private final PropertyResourceBundle overridesBundle;

	//File where the serviceStationSensor.properties have been kept
	private static final File DEFAULT_PROPERTIES_FILE = new File("/opt/ibm/taddm/dist/osgi/plugins/serviceStationSensor.properties");
	
	//File where the overriddenServiceStationSensor.properties have been kept
	//it is only used to override if present 
	//other wise the default properties file will be used
	private static final File OVERRIDDEN_PROPERTIES_FILE = new File("/opt/ibm/servicestation/workspace/.metadata/.plugins/com.ibm.servicestation.taddm/overriddenServiceStationSensor.properties");
	
	 /*
     * Constructs this class, loading the default properties and then the overridden properties if present.
     */
	public SensorProperties() {
		PropertyResourceBundle tempDefaultsBundle = null;
		PropertyResourceBundle tempOverridesBundle = null;

		/*
		 * loads default sensor properties 
		 */
		{
			FileInputStream fis = null;
			try
			{	
				fis = new FileInputStream(DEFAULT_PROPERTIES_FILE);
				tempDefaultsBundle = new PropertyResourceBundle(fis);
				LOG.info(MYCLASS_NAME + " - Default properties initialized.");
			} catch(Exception e)
			{
				// A failed load leaves defaultsBundle null, so every later getProperty call
				// returns null.
				LOG.error(MYCLASS_NAME + " - At constructor - Unable to retreive default properties: " + DEFAULT_PROPERTIES_FILE, e);
				
			} finally
			{
				try
				{
					// If the file could not be opened, fis is still null here. The resulting
					// NullPointerException is swallowed by the catch below.
					fis.close();
				} catch (Exception e)
				{
					// Ignore
				}
			}
		}

		/*
		 * load overridden properties file 
		 * but only if it exists
		 */
		{
			if (OVERRIDDEN_PROPERTIES_FILE.exists())
			{
				FileInputStream fis = null;
				try
				{
					fis = new FileInputStream(OVERRIDDEN_PROPERTIES_FILE);
					// Overrides are loaded only after the defaults. A failure here leaves
					// overridesBundle null, and defaults are used for every key.
					tempOverridesBundle = new PropertyResourceBundle(fis);
					LOG.info(MYCLASS_NAME + " - Overridden properties initialized.");
				} catch (Exception e)
				{					
					LOG.error(MYCLASS_NAME + " - At constructor - Unable to retreive overridden properties: " + OVERRIDDEN_PROPERTIES_FILE, e);
				} finally
				{
					try
					{
						fis.close();
					} catch (Exception e)
					{
						// Ignore
					}
				}
			} else
			{
				LOG.info(MYCLASS_NAME + " - At constructor - Overridden properties not found: " + OVERRIDDEN_PROPERTIES_FILE);
			}
		}				
				
		defaultsBundle = tempDefaultsBundle;
		overridesBundle = tempOverridesBundle;
	}
	
	private boolean isPropertyOverridden(String key) {
		boolean overridden = false;
		if (overridesBundle != null)
		{
			try
			{
				// An override counts only when its trimmed value is non-empty. A blank entry falls
				// back to the default.
				overridden = overridesBundle.getString(key).trim().length() > 0;
			} catch (MissingResourceException me)
			{
				// Ignore
				overridden = false;
			}
		}

		return overridden;
	}
	
	/**
	 * Returns the value for the property passed in.
	 * If the default properties could not be loaded, or the property is
	 *   found in neither file, then null will be returned
	 * if the property is found in the property to override
	 *   then that value will be returned.
	 * 
	 * @param key the property key for which we need the value
	 * @return the trimmed property value, or null if not found
	 */
	public String getProperty(String key) {
		final String METHODNAME = "getProperty()";
		String value = null;
		// Without defaults, even overridden keys return null.
		if (defaultsBundle != null)
		{
			try
			{
				// Get the overridden flag first, because if the key doesn't exist, it will not be overridden, but
				// will have no value to check for this fact
				boolean isOverridden = isPropertyOverridden(key);

				// Use the overridden resource bundle if the property is overridden,
				// otherwise, use the defaults resource bundle
				value = (isOverridden ? overridesBundle : defaultsBundle).getString(key).trim();

				// This logs every property value at info level, including the override flag.
				LOG.info(MYCLASS_NAME + "." + METHODNAME + " - Value found for property \"" +
					key + "\": \"" + value + "\" (overridden: " + isOverridden + ").");
			} catch (MissingResourceException mre)
			{
				// A key missing from the defaults, and not overridden, ends up here and returns
				// null.
				LOG.warning(MYCLASS_NAME + "." + METHODNAME +
					" - No value found for property: " + "\"" + key + "\"" + ".");
			}
		}

		return value;
	}

	/**
	 * Returns the <code>int</code> value for the given property key.
	 *
	 * @param key the property key for which we need the value
	 * @param defaultValue the <code>int</code> value to return if the property value is not found
	 * @return the <code>int</code> value for the given property key.
	 */
	public int getIntProperty( String key, int defaultValue ) {
		final String METHODNAME = "getIntProperty()";

		String stringValue = getProperty(key);

		int value = defaultValue;
		// An empty or missing value returns defaultValue. A non-numeric value also keeps
		// defaultValue, but it is logged as an error.
		if (stringValue != null && stringValue.length() > 0) {
			try {
				value = Integer.parseInt(stringValue);
			} catch (NumberFormatException nfe) {
				LOG.error( MYCLASS_NAME + "." + METHODNAME + " - Error parsing integer property: name = \"" + key + "\"; value = \"" + stringValue + "\".");
			}
		} else {
			LOG.warning( MYCLASS_NAME + "." + METHODNAME + " - Integer property not found, using default value: name = \"" + key + "\".");
		}

		return value;
	}



}
