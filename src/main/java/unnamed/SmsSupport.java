package unnamed;

/**
 * Tells whether the phone can send text messages (WMA).
 */
public final class SmsSupport {
	private static Boolean available;

	public static synchronized boolean isAvailable() {
		if (available == null) {
			boolean has;
			try {
				// Only the presence of the class is checked. A missing class, or any other error,
				// counts as unavailable.
				Class.forName("javax.wireless.messaging.MessageConnection");
				has = true;
			} catch (Throwable t) {
				has = false;
			}
			// The answer is cached after the first call; the method is synchronized so concurrent
			// first calls agree.
			available = new Boolean(has);
		}
		return available.booleanValue();
	}
}
