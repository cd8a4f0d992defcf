package unnamed;

/**
 * Buddies alphabetically by display name (the invite list).
 */
public final class BuddyComparator implements Ordering {
	public final int compare(Object a, Object b) {
		// Lowercased on both sides; equal names give 0 even across accounts.
		return ((Buddy) a).getDisplayName().toLowerCase().compareTo(((Buddy) b).getDisplayName().toLowerCase());
	}
}
