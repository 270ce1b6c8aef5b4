/*
 * Checks that trimming one line from the start and two from the end of a three-line output leaves
 * an empty string.
 */
package com.ibm.servicestation.taddm.sensors.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StorageCommandProcessorTest {

	@Test
	public void trimOfAllLinesFromBothEndsIsBlank() {
		assertEquals("", StorageCommandProcessor.trimCommandOutput("header\nvalue\nfooter", 1, 2));
	}
}
