package com.ibm.servicestation.utils;

/**
 * String utilities.
 */
public class StringHelper {

	private StringHelper() {
	}

	/** Tells whether two strings are equal, two nulls counting as equal. */
	public static boolean equalsWithNulls(String a, String b) {
		// a is checked first, so equals is never called on null.
		return a == null ? b == null : a.equals(b);
	}
}
