/*
 * Static id generator whose lastTimestamp and sequence are shared by the whole JVM; nextId is
 * synchronized so that reading, comparing and writing both fields happens as one step.
 */
package com.belbelio.common.utils;

import java.security.SecureRandom;

/**
 * Snowflake-style unique ids: milliseconds since 2020-01-01 UTC (41 bits), a worker id (10 bits)
 * and a per-millisecond counter (12 bits), returned as decimal text. The worker id is drawn at
 * random when the class loads, so two terminals rarely share one; most callers also prefix the
 * id with the machine id.
 */
public class SnowIdUtils {

	private static final long EPOCH = 1577836800000L;
	private static final long WORKER_BITS = 10L;
	private static final long SEQUENCE_BITS = 12L;
	/**
	 * SEQUENCE_MASK is twelve one bits (4095), so the masked increment wraps 4095 back to 0.
	 */
	private static final long SEQUENCE_MASK = (1L << SEQUENCE_BITS) - 1;
	private static final long WORKER_ID = new SecureRandom().nextInt(1 << WORKER_BITS);

	private static long lastTimestamp = -1L;
	private static long sequence = 0L;

	public static String uniqueLong() {
		return String.valueOf(nextId());
	}

	/**
	 * Ids only grow. When the clock goes back, or 4096 ids are taken within one millisecond, the
	 * counter goes on from the last millisecond used (borrowing the next one), instead of waiting.
	 */
	private static synchronized long nextId() {
		long timestamp = System.currentTimeMillis();
		if (timestamp > lastTimestamp) {
			sequence = 0L;
			lastTimestamp = timestamp;
		} else {
			sequence = (sequence + 1) & SEQUENCE_MASK;
			if (sequence == 0L) {
				// After a wrap lastTimestamp runs one millisecond ahead of the clock, and later
				// calls keep counting on it until the real clock passes it.
				lastTimestamp++;
			}
		}
		// Time moves left 22 bits, the worker id 12, and the counter fills the low 12; e.g. 5 ms
		// after EPOCH, worker 3 and counter 7 give 20971520 + 12288 + 7 = 20983815.
		return ((lastTimestamp - EPOCH) << (WORKER_BITS + SEQUENCE_BITS)) | (WORKER_ID << SEQUENCE_BITS) | sequence;
	}
}
