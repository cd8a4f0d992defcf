package unnamed;

/**
 * Groups buddies by their server buddy-list group, groups in name order.
 */
public final class NameSorter extends Branch {
	public NameSorter(NameFormatter formatter) {
		super(formatter);
	}

	protected final String titleOf(Buddy buddy) {
		// A buddy with no group falls under one untitled group.
		return buddy.getGroup() == null ? "" : buddy.getGroup().getName();
	}
}
