package com.beldelia.common.utils;

/**
 * Interval timer. It starts at construction and restarts each time elapsed() answers true.
 */
public class Time {

	private long start = System.currentTimeMillis();

	public boolean elapsed(long ms) {
		long now = System.currentTimeMillis();
		if (now - start < ms) return false;
		start = now;
		return true;
	}
}
