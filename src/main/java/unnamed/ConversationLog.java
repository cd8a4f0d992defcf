package unnamed;

import java.util.Random;

/**
 * Random string maker over the first size characters of [A-Za-z0-9_-].
 */
public final class ConversationLog {
	private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-";
	private final int size;
	private final Random random;

	public ConversationLog(int size, Random random) {
		// At most the 64 characters of CHARS; size 10 picks only from A to J. size must be at
		// least 1.
		this.size = Math.min(size, CHARS.length());
		this.random = random;
	}

	/** A string of length random characters. */
	public final String generate(int length) {
		StringBuffer out = new StringBuffer(length);
		for (int i = 0; i < length; i++) {
			// >>> 1 makes the value non-negative, so the remainder lies in 0..size-1.
			out.append(CHARS.charAt((random.nextInt() >>> 1) % size));
		}
		return out.toString();
	}
}
