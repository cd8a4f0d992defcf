package unnamed;

import java.util.Hashtable;

/**
 * One lifestream (feed) entry of a contact: its id, time, author, the account it came in on,
 * its values as read from the entry XML, and whether the user likes it.
 */
public final class LifestreamEntry {
	private final String id;
	private final long date;
	private final Buddy buddy;
	private final Account account;
	/**
	 * Kept as given, not copied; keys are the dotted paths that MessageUtils.toHashtable makes.
	 */
	private final Hashtable values;
	/**
	 * Local state only; starts false and is not read from the values.
	 */
	private boolean liked;

	public LifestreamEntry(String id, long date, Buddy buddy, Account account, Hashtable values) {
		this.id = id;
		this.date = date;
		this.buddy = buddy;
		this.account = account;
		this.values = values;
	}

	public final String getId() {
		return id;
	}

	public final long getTimestamp() {
		return date;
	}

	public final Buddy getBuddy() {
		return buddy;
	}

	public final Account getAccount() {
		return account;
	}

	/** A value of the entry XML by its dotted path, e.g. "message" or "comments.comment[0].body". */
	public final String getProperty(String key) {
		// Null when the XML had no such element.
		return (String) values.get(key);
	}

	public final boolean isLikedByMe() {
		return liked;
	}

	public final void setLiked(boolean liked) {
		this.liked = liked;
	}
}
