/*
 * Creates a properties file in the state directory that holds random prepend, append and salt
 * strings and an iteration count. The values are generated only when the file is absent, so they
 * stay the same once written. Each string uses a 36-character alphabet of lowercase letters and
 * digits, and its length is drawn from a fixed range. The permissions step runs on every call,
 * whether the file was just written, already existed or could not be created.
 */
package com.ibm.servicestation.taddm.utils;

import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.taddm.Activator;
import com.ibm.servicestation.utils.FileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.invoke.MethodHandles;
import java.security.SecureRandom;
import java.util.Properties;

/**
 * Creates the license key properties file holding random prepend, append, salt and iteration values.
 *
 */
public class LicenseKeyUtils {
    static final String COPYRIGHT = "IBM Confidential\n" //$NON-NLS-1$
	    + "Technical Support Appliance " //$NON-NLS-1$
	    + "Version 2 Release 11 Modification 0\n" + "(C) Copyright IBM Corp. 2011, 2022"; //$NON-NLS-1$ //$NON-NLS-2$

	private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());
	
	private static final String LICENSE_KEY_HASH_FILE_NAME = "licenseKey.properties"; //$NON-NLS-1$
	private static final String PREPEND_PROPERTY_KEY = "prepend";
	private static final String APPEND_PROPERTY_KEY = "append";
	private static final String SALT_PROPERTY_KEY = "salt";
	private static final String ITERATIONS_PROPERTY_KEY = "iterations";
	
	// Random string lengths
	private static final int PREPEND_MIN_LENGTH = 17;
	private static final int PREPEND_MAX_LENGTH = 23;
	private static final int APPEND_MIN_LENGTH = 19;
	private static final int APPEND_MAX_LENGTH = 29;
	private static final int SALT_MIN_LENGTH = 43;
	private static final int SALT_MAX_LENGTH = 61;
	/**
	 * These two bound the iteration count itself rather than a string length, giving a count from
	 * 101 to 210.
	 */
	private static final int ITERATIONS_MIN_LENGTH = 101;
	private static final int ITERATIONS_MAX_LENGTH = 211;

	public static void init() {

		// Check if license hash file exists (if not exits, create it and generate random license values)
        File licenseKeyFile = Activator.getStateDir().append(LICENSE_KEY_HASH_FILE_NAME).toFile ();		
		if (!licenseKeyFile.exists()) {

			String prepend = generateRandomString(generateRandomNumber(PREPEND_MIN_LENGTH, PREPEND_MAX_LENGTH));
			String append = generateRandomString(generateRandomNumber(APPEND_MIN_LENGTH, APPEND_MAX_LENGTH));
			String salt = generateRandomString(generateRandomNumber(SALT_MIN_LENGTH, SALT_MAX_LENGTH));
			int iterations = generateRandomNumber(ITERATIONS_MIN_LENGTH, ITERATIONS_MAX_LENGTH);

			// Try-with-resources closes the stream even if store fails, and an IOException is only
			// logged, so init never passes I/O failures to its caller.
			try (OutputStream out = new FileOutputStream(licenseKeyFile)) {
				Properties properties = new Properties();
				properties.setProperty(PREPEND_PROPERTY_KEY, prepend);
				properties.setProperty(APPEND_PROPERTY_KEY, append);
				properties.setProperty(SALT_PROPERTY_KEY, salt);
				// Properties holds only strings, so the count is stored as its decimal text, for
				// example "150".
				properties.setProperty(ITERATIONS_PROPERTY_KEY, Integer.toString(iterations));
				properties.store(out, null);

				logger.debug("License key file created"); //$NON-NLS-1$
			} catch (IOException e) {
				logger.error("Unable to create license key file", e); //$NON-NLS-1$
			}
		} else {
			logger.debug("License key file exists"); //$NON-NLS-1$
		}
		
		// Update permissions to allow anyone to read this file
		int chmodExitCode = FileHelper.chmod(licenseKeyFile, "755");
		// A nonzero exit code from the chmod helper is only logged, and init carries on without
		// throwing.
		if (chmodExitCode != 0) {
			logger.error("Unable to change permissions for license key file: " + licenseKeyFile);
		}
	}

	/**
	 * Create set of random characters.
	 *
	 * @param length the length of the random character string.
	 * @return the random string.
	 */
	private static String generateRandomString(int length) {

		SecureRandom random = new SecureRandom();
		char[] values = {'a','b','c','d','e','f','g','h','i','j','k','l','m','n',
						 'o','p','q','r','s','t','u','v','w','x','y','z',
						 '0','1','2','3','4','5','6','7','8','9'};
		StringBuilder out = new StringBuilder();
		for (int i=0;i<length;i++) {
			// nextInt(36) picks each index uniformly from 0 to 35, so every character is equally
			// likely, and a length of 0 returns an empty string.
			int index = random.nextInt(values.length);
			out.append(values[index]);
		}
		return out.toString();
	}
	
	private static int generateRandomNumber(int min, int max) {

		int range = max - min;
		SecureRandom random = new SecureRandom();
		// nextInt excludes its bound, so the result lies from min to max-1; for 43 and 61 that is
		// 43 to 60. max must be greater than min, because nextInt rejects a bound of zero or less.
		int randomNumber = min + random.nextInt(range);
		
		return randomNumber;
	}
}
