package unnamed;

import java.util.Vector;

/**
 * A group node of the contact tree seen as a list of rows (what ContactsPanel walks).
 */
public interface ItemTree extends ItemSource {
	ItemSource getItem(int row, boolean hideOffline);

	ItemSource getFirstItem();

	/** The last visible row. */
	ItemSource getNextItem(boolean hideOffline);

	ItemSource getNext(ItemSource item);

	ItemSource getPrevious(ItemSource item);

	void setListener(ChangeListener listener);

	Vector getChildrenVector();

	Vector getCachedItems();

	Vector getAllItems();

	int getItemCount();

	boolean isExpanded();

	boolean isLeaf();

	boolean removeEntry(Buddy buddy);

	Buddy findEntry(String name, Account account);

	int indexOf(ItemSource item, boolean hideOffline);

	String getSortKey(Buddy buddy);

	Object getUserData();

	void setUserData(Object data);

	void notifyObserver();

	void setHighlighted(boolean highlighted);

	void updateCount(ItemSource child);

	int getCount();

	int countVisible(boolean hideOffline);
}
