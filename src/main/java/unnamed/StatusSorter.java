package unnamed;

import com.ralnerex.messenger.Resources;

/**
 * Groups buddies into online and offline; the offline group is highlighted so "hide offline" hides it.
 */
public final class StatusSorter extends Branch {
	/**
	 * Groups are told apart by these translated titles, so titles and comparisons use the same
	 * texts.
	 */
	private final String online = Resources.getInstance().translate("%TXT_ONLINE%");
	private final String offline = Resources.getInstance().translate("%TXT_OFFLINE%");

	public StatusSorter(NameFormatter formatter) {
		super(formatter);
	}

	protected final String titleOf(Buddy buddy) {
		// A highlighted buddy counts as offline.
		return buddy.isHighlighted() ? offline : online;
	}

	protected final int rank(ChatGroup group) {
		// The offline group ranks after the online one (1 against 0).
		return offline.equals(group.toString()) ? 1 : 0;
	}

	protected final void onCreated(ChatGroup group) {
		if (offline.equals(group.toString())) {
			// Highlighting the offline group is what lets "hide offline" hide it.
			group.setHighlighted(true);
		}
	}
}
