package com.ibm.servicestation.utils;

/**
 * A length of time given in days, hours, minutes and seconds.
 */
public class Duration {

	private final long time_;

	public Duration(int days, int hours, int minutes, int seconds) {
		// The long factors keep the product from overflowing int. For example, 1 day 2 h 3 min 4 s
		// gives 93,784,000 ms.
		time_ = ((((days * 24L) + hours) * 60L + minutes) * 60L + seconds) * 1000L;
	}

	/** Returns the length in milliseconds. */
	public long getTime() {
		return time_;
	}
}
