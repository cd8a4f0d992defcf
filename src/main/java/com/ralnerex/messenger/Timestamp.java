package com.ralnerex.messenger;

/**
 * A point in time in milliseconds; its text is the decimal number the server expects.
 */
public final class Timestamp {
	private final long time;

	public Timestamp(long time) {
		this.time = time;
	}

	public static Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}

	public final long getTime() {
		return time;
	}

	public final String toString() {
		// Plain decimal milliseconds with no formatting or time zone: 1500 gives "1500".
		return Long.toString(time);
	}
}
