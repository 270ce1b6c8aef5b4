package com.ibm.servicestation.utils;

import java.util.Comparator;

import org.osgi.framework.ServiceReference;

/**
 * OSGi helpers.
 */
public final class OsgiUtils {

	/**
	 * Orders service references by ranking, highest first; equal rankings keep the lower service
	 * id first. This is the framework's order of preference.
	 */
	public static final Comparator<ServiceReference<?>> OrderByRank = new Comparator<ServiceReference<?>>() {
		@Override
		public int compare(ServiceReference<?> a, ServiceReference<?> b) {
			// ServiceReference.compareTo ranks the preferred reference highest, so swapping the
			// arguments sorts it first.
			return b.compareTo(a);
		}
	};

	private OsgiUtils() {
	}
}
