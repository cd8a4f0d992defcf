package unnamed;

import com.ralnerex.messenger.PresenceState;

/**
 * A contact on one IM account; equal to any buddy of the same account and login in any case, so it serves as a lookup key.
 */
public class Buddy implements ItemSource {
	private final Account account;
	private final String name;
	private String screenName;
	private PresenceState presence;
	private String statusMessage;
	private String pictureUrl;
	private ContactEntry group;
	private boolean blocked;
	private boolean unread;
	private boolean recentActivity;
	/** 0 not typing, -1 typing until told otherwise, else the time the typing mark expires. */
	private long typingUntil;
	private long lastChat;
	private ChatGroup parent;
	private Visitor observer;

	/**
	 * name must not be null: equals, hashCode and getDisplayName rely on it.
	 */
	public Buddy(Account account, String name) {
		this.account = account;
		this.name = name;
	}

	public Account getAccount() {
		return account;
	}

	/** The login on the account's network. */
	public String getName() {
		return name;
	}

	/** The screen name, or the login when there is none. */
	public String getDisplayName() {
		String screen = getScreenName();
		// An empty screen name also falls back to the login.
		return screen == null || screen.length() == 0 ? getName() : screen;
	}

	public String getScreenName() {
		return screenName;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
		// Every setter that alters what a row shows calls changed(); setGroup, setLastChat and
		// setParent do not.
		changed();
	}

	/** Key of DefaultOrdering and ChatComparator: the display name. */
	public final String getSortName() {
		return getDisplayName();
	}

	/** Key of CustomOrdering: the login. */
	public final String getSortKey() {
		return getName();
	}

	public PresenceState getPresence() {
		return presence;
	}

	/** An offline flip moves the buddy between the highlighted and plain counts of its group. */
	public void setPresence(PresenceState presence) {
		// Read before the assignment, so the group's counts move only when offline status actually
		// flips.
		boolean wasOffline = isHighlighted();
		this.presence = presence;
		if (parent != null && wasOffline != isHighlighted()) {
			parent.updateCount(this);
		}
		changed();
	}

	/** The presence as text, e.g. "Online". */
	public final String getPresenceLabel() {
		return getPresence() == null ? "" : getPresence().getLabel();
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
		changed();
	}

	public String getPictureUrl() {
		return pictureUrl;
	}

	public void setPictureUrl(String pictureUrl) {
		this.pictureUrl = pictureUrl;
		changed();
	}

	public ContactEntry getGroup() {
		return group;
	}

	public void setGroup(ContactEntry group) {
		this.group = group;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
		changed();
	}

	public boolean isUnread() {
		return unread;
	}

	public void setUnread(boolean unread) {
		this.unread = unread;
		changed();
	}

	public boolean hasRecentActivity() {
		return recentActivity;
	}

	public void setRecentActivity(boolean recentActivity) {
		this.recentActivity = recentActivity;
		changed();
	}

	public void setTypingUntil(long typingUntil) {
		this.typingUntil = typingUntil;
		changed();
	}

	public boolean isTyping() {
		// -1 means typing with no end. 0 is never typing, since the current time is always past
		// it.
		return typingUntil == -1 || typingUntil > System.currentTimeMillis();
	}

	public long getLastChat() {
		return lastChat;
	}

	public void setLastChat(long lastChat) {
		// This does not call changed(), so no row is told.
		this.lastChat = lastChat;
	}

	public ChatGroup getParent() {
		return parent;
	}

	public void setParent(ChatGroup parent) {
		this.parent = parent;
	}

	/** Called by the group the buddy was just taken out of. */
	public void onRemoved(ChatGroup group) {
		changed();
	}

	public int getDepth() {
		// A buddy directly under a group of depth 0 has depth 1.
		return parent == null ? 0 : parent.getDepth() + 1;
	}

	/** Offline buddies are the highlighted rows that "hide offline" leaves out. */
	public boolean isHighlighted() {
		return getPresence() == null || getPresence() == PresenceState.OFFLINE;
	}

	public void setObserver(Visitor observer) {
		this.observer = observer;
	}

	/** Tells the row's observer, or else the group, that the buddy changed. */
	protected final void changed() {
		// A buddy without a parent tells no one; the observer is used only when there is also a
		// parent.
		if (observer != null && parent != null) {
			observer.visit(parent);
		} else if (parent != null) {
			parent.notifyObserver();
		}
	}

	public boolean equals(Object o) {
		if (!(o instanceof Buddy)) {
			return false;
		}
		Buddy other = (Buddy) o;
		// Accounts must be the same object, while logins match in any case.
		return other.getAccount() == getAccount() && other.getName().toLowerCase().equals(getName().toLowerCase());
	}

	public int hashCode() {
		// Lowercased exactly as in equals, so buddies that are equal hash alike; a null account
		// adds 0.
		return getName().toLowerCase().hashCode() ^ (getAccount() == null ? 0 : getAccount().hashCode());
	}

	public String toString() {
		return getDisplayName();
	}
}
