/*
 * Turns a license key into an uppercase hex SHA-512 digest using a prefix, suffix, salt and
 * iteration count read from a properties file. hash() fetches the four settings through getValue,
 * which loads the file once into the shared static properties_ on first use. When the static test
 * flag is set, getValue returns fixed values instead. The joined text is then salted and
 * repeatedly digested by sha512, and toHex renders the bytes.
 */
package com.ibm.servicestation.taddm.sensors.common.hash;

import com.collation.platform.logger.LogFactory;
import com.collation.platform.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.invoke.MethodHandles;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

public class LicenseKeyHasher {
	static final String COPYRIGHT   = "IBM Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright IBM Corp. 2011, 2022";
	
	private final static Class<?> MYCLASS      = MethodHandles.lookup().lookupClass();
	private final static String MYCLASS_NAME = MYCLASS.getSimpleName();
	private static Logger LOG = LogFactory.getLogger(MYCLASS);
	/**
	 * Shared by all instances and filled by init on the first getValue call.
	 */
	private static Properties properties_ = null;
	/**
	 * When true, getValue answers the four known keys with built-in test values instead of file
	 * values.
	 */
	private static boolean runningJunit_ = false;
	
	private static final String SHA512 = "SHA-512";
	
	private static final File LICENSE_KEY_HASH_PROPERTIES_FILE = new File("/opt/ibm/servicestation/workspace/.metadata/.plugins/com.ibm.servicestation.taddm/licenseKey.properties");
	private static final String PREPEND_PROPERTY_KEY = "prepend";
	private static final String APPEND_PROPERTY_KEY = "append";
	private static final String SALT_PROPERTY_KEY = "salt";
	private static final String ITERATIONS_PROPERTY_KEY = "iterations";
	
	
	public LicenseKeyHasher() {
	}
	
	
	/**
	 * Returns the hashed value of the input string
	 * Currently this method will need to prepend, append, add the salt, hash, loop
	 */
	public String hash(String licenseKey) {
		String prepend = getValue(PREPEND_PROPERTY_KEY);
		String append = getValue(APPEND_PROPERTY_KEY);
		String salt = getValue(SALT_PROPERTY_KEY);
			
		// The key is wrapped as prefix + key + suffix before hashing; for example, prefix "A", key
		// "K" and suffix "Z" give "AKZ".
		String hashInput = prepend + licenseKey + append;
		String iterationsString = getValue(ITERATIONS_PROPERTY_KEY);
		int iterations = Integer.parseInt(iterationsString);
		
		// The salt is converted with the platform default charset, while sha512 encodes the
		// message as UTF-8.
		return sha512Hex(hashInput, salt.getBytes(), iterations);
	}
	
	/**
	 * Set Junit indicator to true (or value passed to this method)
	 */
	public static void runningJunit(boolean value) {
		runningJunit_ = value;
	}
	
	/**
	 * Obtains property name from properties.
	 * In Junit mode, fixed test values are returned for the known properties.
	 */

	private String getValue(String propertyName) {
		if (properties_ == null) {
			init();
		}
		
		if (runningJunit_) {
			LOG.warning(MYCLASS_NAME + ".getValue() - running in Junit mode");
			if (propertyName.equals(PREPEND_PROPERTY_KEY))			return "PREPEND_PLACEHOLDER";
			if (propertyName.equals(APPEND_PROPERTY_KEY))			return "APPEND_PLACEHOLDER";
			if (propertyName.equals(SALT_PROPERTY_KEY))				return "SALT_PLACEHOLDER";
			if (propertyName.equals(ITERATIONS_PROPERTY_KEY))		return "201";
			LOG.error(MYCLASS_NAME + ".getValue() - unknown property request: " + propertyName);
		}
		
		return properties_.getProperty(propertyName, null);
	}
	 
	private void init() {
		InputStream input = null;
		 
		try {			 
			// If opening the file throws, properties_ is never assigned and stays null, so init
			// runs again on the next getValue call.
			input = new FileInputStream(LICENSE_KEY_HASH_PROPERTIES_FILE);
			properties_ = new Properties();
			
			// load a properties file
			properties_.load(input);
		} catch (IOException ex) {
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	
	private static String sha512Hex(String message, byte[] salt, int iterations) {
		return toHex(sha512(message, salt, iterations));
	}
	
	
	private static byte[] sha512(String msg, byte[] salt, int iterations) {
		try{
			MessageDigest md = MessageDigest.getInstance(SHA512);
			
			// First pass
			md.reset();
			// The salt is fed in before the message, so the first digest covers the salt followed
			// by the UTF-8 message bytes.
			md.update(salt);				// <= updating raw byte data
			byte[] digest = md.digest(msg.getBytes("UTF-8"));
		
			// Subsequent passes
			for (int i=0; i<iterations; i++) {
				md.reset();
				digest = md.digest(digest);	
			}
			return digest;
		}catch(NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}catch(UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	
	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(); 
		if (bytes != null) {
		    for (byte b : bytes) {
		      // Two uppercase hex digits are written per byte, so a 64-byte digest yields 128
		      // characters; a null array gives an empty string.
		      sb.append(String.format("%02X", b));
		    }
		}
		return sb.toString();	
	}
	
}
