package unnamed;

import java.util.Vector;

/**
 * A page of a tabbed root (ContactPicture): a form with a title, an unread flag and the item it
 * keeps focused. Chat pages keep their session as user data and may swap their item list.
 */
public class Conversation extends Form {
	/**
	 * Cleared only when the page goes from read to unread.
	 */
	private final Vector unreadBuddies = new Vector();
	private String title;
	private Node focusedItem;
	private boolean unread;

	public Conversation(String name, DisplayContext context) {
		super(name, context);
	}

	public String getTitle() {
		return this.title != null ? this.title : this.getName();
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	public final Node getFocusedItem() {
		return this.focusedItem;
	}

	public final void setFocusedItem(Node item) {
		this.focusedItem = item;
	}

	/**
	 * The page shows the given Vector itself from now on, e.g. the messages or the participants.
	 */
	public final void setItems(Vector items) {
		// The page keeps the caller's Vector itself, not a copy, so later changes to it show here.
		// Each item gets this page as its parent.
		this.items = items;
		for (int i = 0; i < items.size(); i++) {
			((Node) items.elementAt(i)).setParent(this);
		}
		this.relayout();
	}

	public final void addItem(Node item) {
		this.add(item);
	}

	public final boolean isUnread() {
		return this.unread;
	}

	/**
	 * A new unread spell starts with an empty list of unread buddies.
	 */
	public final void setUnread(boolean unread) {
		// Only the switch from read to unread clears the list; setting unread again keeps it.
		if (unread && !this.unread) {
			this.unreadBuddies.removeAllElements();
		}
		this.unread = unread;
	}

	/**
	 * The buddies whose messages arrived while the page was not shown.
	 */
	public final Vector getUnreadBuddies() {
		return this.unreadBuddies;
	}

	/**
	 * The node to focus when the page is shown: its focused item, else its first visible
	 * focusable node.
	 */
	public final Node getFocusTarget() {
		if (this.focusedItem != null) {
			return this.focusedItem;
		}
		// Walks the item chain and stops at the first node outside this page.
		for (Node n = this.nextItem(false); n != null && this.contains(n); n = n.nextItem(false)) {
			if (n.isVisible() && n.isFocusable()) {
				return n;
			}
		}
		return null;
	}

	/**
	 * Focuses the item at the index, if there is one.
	 */
	public final void setFocusedIndex(int index) {
		// An index out of range leaves the focus unchanged.
		if (index >= 0 && index < this.items.size()) {
			this.focusedItem = (Node) this.items.elementAt(index);
		}
	}
}
