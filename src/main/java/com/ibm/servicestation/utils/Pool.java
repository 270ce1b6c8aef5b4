package com.ibm.servicestation.utils;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A thread-safe pool of reusable objects.
 */
public class Pool<T> {

	private final Deque<T> items = new ArrayDeque<T>();

	/** Returns an object to the pool. */
	public synchronized void push(T item) {
		// push and poll both work on the head, so the object returned last is the first one taken
		// again.
		items.push(item);
	}

	/** Takes an object out of the pool; null if it is empty. */
	public synchronized T pop() {
		return items.poll();
	}
}
