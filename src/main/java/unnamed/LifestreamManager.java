/*
 * Keeps the messenger's lifestream entries in a store, with an id-keyed table so that an entry
 * arriving again under the same id replaces the old one, and a name-keyed table of display
 * widgets. Adding or removing entries updates these tables and notifies the registered listeners.
 * It also switches the main lifestream panel between the entry list, an empty-list message and a
 * promo page that updatePromo picks from the account states. showDetails fills the details panel
 * with the entry, a comments section and a likes section, all built from the entry's indexed
 * properties.
 */
package unnamed;

import com.ralnerex.messenger.LifestreamAccess;
import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.Resources;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class LifestreamManager {

	private final LifestreamStore store;
	/**
	 * Entry id to entry. addEntry uses it to find a previous version, and its emptiness tells
	 * addEntry whether this is the first entry.
	 */
	private final Hashtable entriesById;
	/**
	 * Filled only through putWidget, but entries removed by removeFeed or the size cap also drop
	 * the widget stored under the entry's id.
	 */
	private final Hashtable widgetsByName;
	private final MessengerApp messenger;
	/**
	 * Listeners are walked while the code holds this vector's lock. addElement relies on Vector's
	 * own synchronization.
	 */
	private final Vector listeners;
	private Conversation detailListener;

	public LifestreamManager(MessengerApp messenger) {
		this.messenger = messenger;
		listeners = new Vector(1);
		entriesById = new Hashtable();
		widgetsByName = new Hashtable();
		// The store reports to a StoreListener that holds this manager.
		store = new LifestreamStore(new StoreListener(this));
	}

	/**
	 * Finds an entry in the lifestream store that was produced by a particular buddy.
	 *
	 * @param buddy
	 *            the buddy to find an entry for
	 * @return the first lifestream entry by the buddy, or null if no such entry exists in the store.
	 */
	public final LifestreamEntry findEntry(Buddy buddy) {
		// Returns on the first match in the store's enumeration order. A null buddy throws
		// NullPointerException.
		for (Enumeration e = this.store.elements(); e.hasMoreElements();) {
			LifestreamEntry entry = (LifestreamEntry) e.nextElement();
			if (buddy.equals(entry.getBuddy()))
				return entry;
		}
		return null;
	}

	/**
	 * Registers a listener that is notified about changes of the lifestream.
	 *
	 * @see unnamed.LifestreamListener
	 * @param listener
	 *            the listener to add.
	 */
	public final void addListener(LifestreamListener listener) {
		this.listeners.addElement(listener);
	}

	/**
	 * Sends only onEntriesRemoved. Only removeFeed calls it.
	 */
	private void notifyListeners() {
		synchronized (this.listeners) {
			for (int i = 0; i < this.listeners.size(); i++) {
				LifestreamListener l = (LifestreamListener) this.listeners.elementAt(i);
				l.onEntriesRemoved();
			}
		}
	}

	/**
	 * Removes all lifestream entries of this account from the store.
	 *
	 * @param account
	 *            the account to remove the feed from.
	 */
	public final synchronized void removeFeed(Account account) {
		// Matches are gathered first and removed in a second pass, so the store is not changed
		// while its enumeration is walked.
		Vector entries = new Vector();
		for (Enumeration e = this.store.elements(); e.hasMoreElements();) {
			LifestreamEntry entry = (LifestreamEntry) e.nextElement();
			if (account.equals(entry.getAccount()))
				entries.addElement(entry);
		}
		for (int i = 0; i < entries.size(); i++) {
			LifestreamEntry entry = (LifestreamEntry) entries.elementAt(i);
			this.store.remove(entry);
			this.entriesById.remove(entry.getId());
			this.widgetsByName.remove(entry.getId());
		}

		// Listeners are told only when at least one entry was dropped.
		if (!entries.isEmpty())
			notifyListeners();
		// An empty store gets the promo or empty-message view, but only if the main lifestream
		// panel is the one shown.
		if (this.store.isEmpty()) {
			MainScreen mainScreen = this.messenger.getNavigator();
			if (mainScreen.isLifestreamPanelShown("lifestream_main")) {
				updatePromo();
			}
		}
	}

	/**
	 * Gets the lifestream store that maintains all current lifestream entries.
	 *
	 * @return the lifestream store.
	 */
	public final LifestreamStore getStore() {
		return this.store;
	}

	/**
	 * Adds a new entry to the lifestream store. An entry already stored under the same id is replaced.
	 *
	 * @param entry
	 *            the lifestream entry to add.
	 */
	public final void addEntry(LifestreamEntry entry) {

		// Read before the new entry is inserted, so it is true only when this call turns an empty
		// list into a non-empty one.
		boolean empty = this.entriesById.isEmpty();

		// update entries
		LifestreamEntry old = (LifestreamEntry) this.entriesById.get(entry.getId());
		if (old != null) {
			this.store.remove(old);
			this.entriesById.remove(entry.getId());
		}
		this.store.add(entry);
		this.entriesById.put(entry.getId(), entry);

		// mark the buddy as recently active if the entry is less than two days old
		final Buddy buddy = entry.getBuddy();
		if (buddy != null) {
			final long entryTimestamp = entry.getTimestamp();
			// The server clock value is parsed as milliseconds. A non-numeric value throws
			// NumberFormatException out of addEntry after the entry is already stored.
			final long now = Long.parseLong(MessengerApp.getInstance().getServerClock().getServerTime());
			// 2 * 24 * 3600 * 1000 = 172,800,000 ms, which still fits in an int. This branch only
			// ever sets the flag to true; it never clears it.
			final boolean recent = now - entryTimestamp < 2 * 24 * 3600 * 1000;
			if (recent) {
				buddy.setRecentActivity(true);
			}
		}

		// drop large lists
		if (this.store.size() > 25) {
			LifestreamEntry lastEntry = (LifestreamEntry) this.store.last();
			this.store.remove(lastEntry);
			this.entriesById.remove(lastEntry.getId());
			this.widgetsByName.remove(lastEntry.getId());
		}
		// On the first entry, the placeholder message is removed and updatePromo runs. With a
		// non-empty store, updatePromo reopens the main panel.
		if (empty) {
			Form panel = this.messenger.getNavigator().findContactsPanel("lifestream_main");
			panel.remove(panel.findItem("EMPTY_LIFESTREAM_MESSAGE"));
			updatePromo();
		}
		// notify listeners
		final LifestreamManager target = this;
		synchronized (this.listeners) {
			for (int i = 0; i < target.listeners.size(); i++) {
				LifestreamListener listener = (LifestreamListener) target.listeners.elementAt(i);
				listener.onEntryAdded();
			}
		}
	}

	/**
	 * Prepares the lifestream entry view for a detailed view of the entry and displays the entry.
	 *
	 * @param entry
	 *            the entry to view.
	 * @param detailListener
	 *            a listener to listen to comments in the view.
	 */
	public final void showDetails(LifestreamEntry entry, Conversation detailListener) {
		LifestreamManager target = this;

		// Kept for later retrieval through getDetailListener. It replaces any listener set by an
		// earlier call.
		target.detailListener = detailListener;

		MainScreen navigator = MessengerApp.getInstance().getNavigator();
		Form view = navigator.findContactsPanel("lifestream_details");
		// Clears the previous entry's detail content before the new items are added.
		view.removeAll();
		LifestreamItem storeEntry = new LifestreamItem(entry, MessengerApp.getInstance().getDisplayManager(), -1);
		storeEntry.setFocusable(true);
		storeEntry.setDetailed(true);

		view.addItem(storeEntry);

		view.addItem(target.buildCommentsSection(entry));
		view.addItem(target.buildLikesSection(entry));

		navigator.openContactsPanel("lifestream", "lifestream_details", true);
	}

	/**
	 * Checks the states of all available accounts and updates the display of the lifestream promo textboxes.
	 */
	public final void updatePromo() {
		final Resources textManager = Resources.getInstance();
		final MainScreen navigator = MessengerApp.getInstance().getNavigator();
		final LifestreamStore store = this.store;

		// Levels: 0 means entries exist. 1 means no session account supports lifestream. 2 means
		// some supporting account is not authorized. 3 means an authorized account whose
		// lifestream state is not 2. 4 means an authorized account in state 2.
		int promoLevel;
		if (!store.isEmpty()) {
			promoLevel = 0;
		}
		else {
			promoLevel = 1;
			Vector sessions = messenger.getSessions();
			Account acc = null;
			for (int index = sessions.size() - 1; index >= 0; index--) {
				acc = (Account) sessions.elementAt(index);
				final Account account = acc;
				if (account.getNetwork().supportsLifestream()) {
					final LifestreamAccess access = LifestreamAccess.getInstance();
					if (!access.isAuthorized(account)) {
						// Each account can only raise the level, so the highest level among all
						// accounts wins. With one unauthorized account (2) and one authorized
						// account in state 2 (4), the result is 4.
						if (promoLevel < 2) {
							promoLevel = 2;
						}
					}
					else if (account.getLifestreamState() != 2) {
						if (promoLevel < 3) {
							promoLevel = 3;
						}
					}
					else {
						if (promoLevel < 4) {
							promoLevel = 4;
						}
					}
				}
			}
		}

		if (promoLevel == 0) {
			navigator.openContactsPanel("lifestream", "lifestream_main", false);
		}
		else if (promoLevel == 4) {
			Form view = navigator.findContactsPanel("lifestream_main");
			if (view.findItem("EMPTY_LIFESTREAM_MESSAGE") == null) {
				view.addItem(new ActionItem("EMPTY_LIFESTREAM_MESSAGE", "Your lifestream list is empty.", messenger.getDisplayManager()));
			}
			navigator.openContactsPanel("lifestream", "lifestream_main", false);
		}
		else {

			// now show the page
			Form view = navigator.findContactsPanel("lifestream_promo");
			((ActionItem) view.findItem("promo_title")).setText(textManager.translate("%TXT_PROMO_TITLE_" + promoLevel + "%"));
			((ActionItem) view.findItem("promo_content")).setText(textManager.translate("%TXT_PROMO_CONTENT_" + promoLevel + "%"));
			// Levels 1 to 3 choose translation keys such as %TXT_PROMO_BUTTON_2%. The level is
			// stored on the button as its data.
			ActionItem button = (ActionItem) view.findItem("promo_btn");
			button.setText(textManager.translate("%TXT_PROMO_BUTTON_" + promoLevel + "%"));
			button.setData(new Integer(promoLevel));
			navigator.openContactsPanel("lifestream", "lifestream_promo", false);
		}
	}

	private static Node buildCommentsSection(LifestreamEntry entry) {
		Resources textManager = Resources.getInstance();
		SectionItem list = new SectionItem("comments", textManager.translate("%TXT_COMMENTS%"), true, MessengerApp.getInstance().getDisplayManager());
		// The count stays 0 unless comments exist or a positive comments_count is given.
		list.setCount(0);

		ActionItem addComments = new ActionItem("add_comment_button", textManager.translate("%TXT_ADD_COMMENT%"), MessengerApp.getInstance().getDisplayManager());
		addComments.setAppearance(5);
		addComments.setFocusable(true);
		// The button carries the entry as its data.
		addComments.setData(entry);
		list.addItem(addComments);

		int count;
		try {
			// A missing or unparseable comments_count falls back to 0.
			count = Integer.parseInt(entry.getProperty("comments_count"));
		}
		catch (Exception ex) {
			count = 0;
		}
		int loadedCount = 0;
		// Reads comments.comment[0], [1] and so on, and stops at the first index with no body.
		for (;;) {
			String body = entry.getProperty("comments.comment[" + loadedCount + "].body");
			if (body == null) {
				break;
			}
			long date;
			try {
				date = Long.parseLong(entry.getProperty("comments.comment[" + loadedCount + "].date"));
			}
			catch (Exception ex) {
				// A missing or bad date shows the comment with the current time.
				date = System.currentTimeMillis();
			}
			String creator = entry.getProperty("comments.comment[" + loadedCount + "].from.name");
			TimestampItem message = new TimestampItem(creator, date, MessengerApp.getInstance().getDisplayManager());
			message.addStatus(body, -1);
			list.addItem(message);
			loadedCount++;
		}
		// The shown count is the larger of the declared count and the number loaded. For example,
		// a declared 1 with 3 loaded shows 3.
		if (count <= loadedCount) {
			count = loadedCount;
		}
		if (count > 0) {
			list.setCount(count);
		}

		return list;
	}

	private static Node buildLikesSection(LifestreamEntry entry) {
		Resources textManager = Resources.getInstance();
		int count;
		try {
			// A missing or unparseable likes_count gives 0. The label is then skipped, and only
			// the like button is shown.
			count = Integer.parseInt(entry.getProperty("likes_count"));
		}
		catch (Exception ex) {
			count = 0;
		}

		SectionItem list = new SectionItem("likes", textManager.translate("%TXT_LIKES%"), true, MessengerApp.getInstance().getDisplayManager());
		list.setCount(0);

		ActionItem like = new ActionItem("like_button", textManager.translate(entry.isLikedByMe() ? "%TXT_UNLIKE%" : "%TXT_LIKE%"), MessengerApp.getInstance().getDisplayManager());
		like.setAppearance(14);
		like.setFocusable(true);
		like.setData(entry);
		list.addItem(like);

		int loadedCount = 0;
		Vector likes = new Vector();
		// When the user likes the entry, the translated "you" comes first, ahead of the loaded
		// names.
		if (entry.isLikedByMe()) {
			String liked = textManager.translate("%TXT_YOU%");
			likes.addElement(liked);
		}
		for (;;) {
			String creator = entry.getProperty("likes.from[" + loadedCount + "].name");
			if (creator == null) {
				break;
			}
			likes.addElement(creator);
			loadedCount++;
		}
		if (count > 0) {
			// Likers not listed by name are summed up. For example, a count of 5, liked by me,
			// with two names: 5 - 3 = 2, which adds "2 people".
			int diff = count - likes.size();
			String something = null;
			if (diff == 1) {
				something = "" + diff + " " + textManager.translate("%TXT_PERSON%");
			}
			else if (diff > 1) {
				something = "" + diff + " " + textManager.translate("%TXT_PEOPLE%");
			}
			if (something != null) {
				likes.addElement(something);
			}

			String text = "";
			String last = likes.size() > 1 ? (String) likes.lastElement() : null;
			for (int i = 0; i < likes.size(); i++) {
				String name = (String) likes.elementAt(i);
				// The final element is joined with the translated "and", and earlier ones with
				// commas. [You, A, 2 people] gives "You, A and 2 people". A single element has a
				// null last and is added plainly.
				if (name.equals(last)) {
					text = text + " " + textManager.translate("%TXT_AND%") + " " + last;
				}
				else {
					text += "".equals(text) ? "" : ", ";
					text += name;
				}
			}

			String textToUse;
			// The singular verb form is used only for one liker who is not the user.
			if (count == 1 && !entry.isLikedByMe()) {
				textToUse = text + " " + textManager.translate("%TXT_LIKES_THIS%");
			}
			else {
				textToUse = text + " " + textManager.translate("%TXT_LIKE_THIS%");
			}

			ActionItem area = new ActionItem("like_label", textToUse, MessengerApp.getInstance().getDisplayManager());
			area.setAppearance(1);
			area.setFocusable(true);
			list.addItem(area);
			list.setCount(count);
		}

		return list;
	}

	/**
	 * Returns the conversation most recently passed to showDetails or setDetailListener. It is
	 * null until one is set.
	 */
	public final Conversation getDetailListener() {
		return this.detailListener;
	}

	public final void setDetailListener(Conversation listener) {
		this.detailListener = listener;
	}

	/**
	 * Returns null when no widget is stored under the name.
	 */
	public final LifestreamItem getWidget(String name) {
		return (LifestreamItem) this.widgetsByName.get(name);
	}

	public final void putWidget(String name, LifestreamItem entry) {
		this.widgetsByName.put(name, entry);
	}
}
