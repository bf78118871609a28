/*
 * Tracks milliseconds elapsed since construction plus a manually incremented count, for timing and
 * tallying one pass of work.
 */
package com.garrerel.cbis.etl;

class CounterDuration {

	private final long start;
	private long counter;

	/**
	 * Constructor
	 */
	public CounterDuration() {
		start = System.currentTimeMillis();
		counter = 0;
	}

	public long getDuration() {
		return System.currentTimeMillis() - start;
	}

	void incrementCount() {
		counter++;
	}

	public long getCounter() {
		return counter;
	}

}
