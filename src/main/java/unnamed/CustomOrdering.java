package unnamed;

/**
 * Buddies by login (sort key), case-insensitively.
 */
public final class CustomOrdering implements Ordering {
	public final int compare(Object a, Object b) {
		// Lowercases both keys so that "bob" and "Bob" compare equal.
		return ((Buddy) a).getSortKey().toLowerCase().compareTo(((Buddy) b).getSortKey().toLowerCase());
	}
}
