package com.ibm.servicestation.utils;

/**
 * Turns texts into the keys of the appliance's translated labels.
 */
public class I18nUtils {

	private I18nUtils() {
	}

	/**
	 * Returns the label key of a message: "label" followed by its words, each with a capital first
	 * letter and the rest in lower case, e.g. "Discovery is running" gives "labelDiscoveryIsRunning".
	 * A message without letters or digits is returned as it is.
	 */
	public static String resolveI18nLabelByMessage(String message) {
		if (message == null) {
			return null;
		}
		StringBuilder key = new StringBuilder("label");
		// Any run of characters other than ASCII letters and digits splits words, so "HTTP
		// error-404" gives "labelHttpError404".
		for (String word : message.split("[^\\p{Alnum}]+")) {
			// A leading separator yields an empty first word, which is skipped.
			if (!word.isEmpty()) {
				key.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1).toLowerCase());
			}
		}
		// Nothing was added, so the message comes back unchanged; an empty message stays empty.
		return key.length() == "label".length() ? message : key.toString();
	}
}
