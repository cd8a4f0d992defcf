package unnamed;

import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.Resources;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The lifestream feed panel ("lifestream_main"): a button to post one's own status, then one
 * LifestreamItem per entry, newest first, rebuilt whenever the lifestream changes. Item widgets
 * are kept by the LifestreamManager and reused while their entry stays the same.
 */
public final class LifestreamListener extends Form {
	private final ActionItem post;

	public LifestreamListener(String name, Node group, DisplayContext context) {
		super(name, context);
		post = new ActionItem("post_lifestream_button", Resources.getInstance().translate("%TXT_POST_LIFESTREAM%"), context);
		post.setFocusable(true);
		add(post);
		LifestreamManager manager = MessengerApp.getInstance().getMediaHandler();
		// Without a manager the panel shows only the post button and is not registered for
		// changes.
		if (manager != null) {
			manager.addListener(this);
			rebuild();
		}
	}

	public final void onEntryAdded() {
		rebuild();
	}

	public final void onEntriesRemoved() {
		rebuild();
	}

	/**
	 * Synchronized so two rebuilds cannot interleave their removing and adding.
	 */
	private synchronized void rebuild() {
		LifestreamManager manager = MessengerApp.getInstance().getMediaHandler();
		Vector old = getItems();
		// Walks backwards so a removal does not shift rows still to visit; the post button stays
		// first.
		for (int i = old.size() - 1; i >= 0; i--) {
			if (old.elementAt(i) instanceof LifestreamItem) {
				remove((Node) old.elementAt(i));
			}
		}
		for (Enumeration e = manager.getStore().elements(); e.hasMoreElements();) {
			LifestreamEntry entry = (LifestreamEntry) e.nextElement();
			LifestreamItem item = manager.getWidget(entry.getId());
			// A cached widget is reused only if it shows this same entry object; otherwise a new
			// three-line one replaces it in the cache.
			if (item == null || item.getEntry() != entry) {
				item = new LifestreamItem(entry, context, 3);
				manager.putWidget(entry.getId(), item);
			}
			add(item);
		}
		relayout();
	}
}
