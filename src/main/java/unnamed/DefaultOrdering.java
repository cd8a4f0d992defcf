package unnamed;

/**
 * Buddies by display name, case-insensitively, then by login.
 */
public final class DefaultOrdering implements Ordering {
	public final int compare(Object a, Object b) {
		Buddy x = (Buddy) a;
		Buddy y = (Buddy) b;
		int c = x.getSortName().toLowerCase().compareTo(y.getSortName().toLowerCase());
		// Buddies with equal display names are ordered by their lowercased login.
		return c != 0 ? c : x.getName().toLowerCase().compareTo(y.getName().toLowerCase());
	}
}
