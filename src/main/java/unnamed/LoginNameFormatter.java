/*
 * Names buddies by their login name and orders them with a CustomOrdering.
 */
package unnamed;

/**
 * Names buddies by login.
 */
public final class LoginNameFormatter implements NameFormatter {
	public final String format(Buddy buddy) {
		return buddy.getName();
	}

	public final Ordering createOrdering() {
		return new CustomOrdering();
	}
}
