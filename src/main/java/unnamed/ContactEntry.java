package unnamed;

/**
 * A buddy-list group as the server names it (id and name).
 */
public final class ContactEntry {
	private final String id;
	private final String name;

	public ContactEntry(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public final String getId() {
		return id;
	}

	public final String getName() {
		return name;
	}

	/**
	 * Lists show the group by its name.
	 */
	public final String toString() {
		return name;
	}
}
