/*
 * Shows an existing buddy as a row of the recent chats list. It is built from the buddy's account
 * and name, and each accessor below reads or writes the wrapped buddy, so the row and the contact
 * list entry share one state. Only the parent differs: it is the recent list, while the wrapped
 * buddy keeps its own.
 */
package unnamed;

import com.ralnerex.messenger.PresenceState;

/**
 * A buddy's row in the recent chats list, with its own parent so the buddy keeps its roster group.
 */
public final class RecentEntry extends Buddy {
	/**
	 * The buddy whose state this row reads and writes; it is set once.
	 */
	private final Buddy buddy;

	public RecentEntry(Buddy buddy, RecentChatList list) {
		super(buddy.getAccount(), buddy.getName());
		this.buddy = buddy;
		// This only sets the parent link; the constructor does not add the row to the list's
		// items.
		setParent(list);
	}

	public final Buddy getBuddy() {
		return buddy;
	}

	public final String getScreenName() { return buddy.getScreenName(); }
	public final void setScreenName(String screenName) { buddy.setScreenName(screenName); }
	public final PresenceState getPresence() { return buddy.getPresence(); }
	public final void setPresence(PresenceState presence) { buddy.setPresence(presence); }
	public final String getStatusMessage() { return buddy.getStatusMessage(); }
	public final void setStatusMessage(String message) { buddy.setStatusMessage(message); }
	public final String getPictureUrl() { return buddy.getPictureUrl(); }
	public final void setPictureUrl(String url) { buddy.setPictureUrl(url); }
	/**
	 * This gives the buddy's roster group, not the recent list, so NameSorter still titles this
	 * row by its server group.
	 */
	public final ContactEntry getGroup() { return buddy.getGroup(); }
	public final void setGroup(ContactEntry group) { buddy.setGroup(group); }
	public final boolean isBlocked() { return buddy.isBlocked(); }
	public final void setBlocked(boolean blocked) { buddy.setBlocked(blocked); }
	public final boolean isUnread() { return buddy.isUnread(); }
	public final void setUnread(boolean unread) { buddy.setUnread(unread); }
	public final boolean hasRecentActivity() { return buddy.hasRecentActivity(); }
	public final void setRecentActivity(boolean active) { buddy.setRecentActivity(active); }
	public final boolean isTyping() { return buddy.isTyping(); }
	public final void setTypingUntil(long until) { buddy.setTypingUntil(until); }
	public final long getLastChat() { return buddy.getLastChat(); }
	public final void setLastChat(long time) { buddy.setLastChat(time); }
}
