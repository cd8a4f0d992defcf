package unnamed;

/**
 * Names buddies by display (screen) name.
 */
public final class DisplayNameFormatter implements NameFormatter {
	public final String format(Buddy buddy) {
		return buddy.getDisplayName();
	}

	/**
	 * Naming by display name pairs with DefaultOrdering: display name first, then login.
	 */
	public final Ordering createOrdering() {
		return new DefaultOrdering();
	}
}
