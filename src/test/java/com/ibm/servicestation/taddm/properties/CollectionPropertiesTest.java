/*
 * Resets CollectionProperties' static fields by reflection so that getInstance builds a fresh
 * instance from the given defaults. Its file lies under a new temporary directory whose etc folder
 * is never created. Other tests call useDefaults to control the settings they read.
 */
package com.ibm.servicestation.taddm.properties;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

public class CollectionPropertiesTest {

	/** Starts a new instance on the given defaults, with its file in an etc folder that does not exist. */
	public static void useDefaults(String... keysAndValues) throws Exception {
		Properties defaults = new Properties();
		// Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on
		// the last key.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			defaults.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		}
		File file = new File(Files.createTempDirectory("cp").toFile(), "etc/collection.properties");
		set("propertiesFile_", file);
		set("defaultProperties_", defaults);
		set("currentProperties_", null);
		set("instance_", null);
	}

	private static void set(String name, Object value) throws Exception {
		Field f = CollectionProperties.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	@Test
	public void missingFileUsesDefaults() throws Exception {
		useDefaults("servicestation.connect.tmo", "1234");
		assertEquals(1234, CollectionProperties.getInstance().getConnectTimeoutMS());
	}
}
