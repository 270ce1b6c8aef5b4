package com.ibm.servicestation.utils;

import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A plain dictionary of properties, filled from another dictionary. Like every Dictionary it
 * takes no null keys or values.
 */
public class SimpleDictionary extends Dictionary<String, Object> {

	/**
	 * Insertion order is kept, so keys() and elements() follow the order keys were first put.
	 * Replacing a value keeps its place.
	 */
	private final Map<String, Object> map_ = new LinkedHashMap<>();

	/** Creates a copy of the given dictionary (empty when it is null). */
	public SimpleDictionary(Dictionary<String, ?> d) {
		putAll(d);
	}

	/** Puts all entries of the given dictionary, replacing those of the same keys. */
	public void putAll(Dictionary<String, ?> d) {
		if (d != null) {
			for (Enumeration<String> keys = d.keys(); keys.hasMoreElements();) {
				String key = keys.nextElement();
				// A null value in d makes put throw NullPointerException. The entries copied
				// before it stay.
				put(key, d.get(key));
			}
		}
	}

	@Override
	public int size() {
		return map_.size();
	}

	@Override
	public boolean isEmpty() {
		return map_.isEmpty();
	}

	@Override
	public Enumeration<String> keys() {
		return Collections.enumeration(map_.keySet());
	}

	@Override
	public Enumeration<Object> elements() {
		return Collections.enumeration(map_.values());
	}

	@Override
	public Object get(Object key) {
		return map_.get(key);
	}

	@Override
	public Object put(String key, Object value) {
		if (key == null || value == null) {
			throw new NullPointerException();
		}
		return map_.put(key, value);
	}

	@Override
	public Object remove(Object key) {
		return map_.remove(key);
	}

	@Override
	public String toString() {
		return map_.toString();
	}
}
