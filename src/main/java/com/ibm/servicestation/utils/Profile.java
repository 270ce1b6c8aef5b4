package com.ibm.servicestation.utils;

/**
 * Measures the elapsed time between open() and close().
 */
public class Profile {

	private long start;
	private long end;
	private boolean opened;
	private boolean closed;

	/** Starts the measurement. */
	public void open() {
		start = System.nanoTime();
		opened = true;
		// Reset, so a reopened profile measures from the new start and counts up to now.
		closed = false;
	}

	/** Ends the measurement. */
	public void close() {
		end = System.nanoTime();
		closed = true;
	}

	/**
	 * Returns the elapsed time as h:mm:ss.SSS, up to now while still open.
	 */
	public String getDurationTS() {
		long ms = 0;
		if (opened)
			ms = ((closed ? end : System.nanoTime()) - start) / 1000000L;
		return String.format("%d:%02d:%02d.%03d", ms / 3600000L, (ms / 60000L) % 60, (ms / 1000L) % 60, ms % 1000);
	}

	@Override
	public String toString() {
		return getDurationTS();
	}
}
