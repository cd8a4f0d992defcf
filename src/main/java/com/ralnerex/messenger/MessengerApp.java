/*
 * Holds the messenger client's shared state and wires its parts together. The constructor builds
 * the screens, loads settings, optionally sets up lifestream support and then either restores the
 * main screen or wipes storage and shows the login or intro screen. Account sessions live in one
 * shared Vector, and registered listeners hear of every add and remove. Buddies sit in a ChatGroup
 * that showScreen regroups by the chosen sort and name style. The ConnectionManager is created
 * lazily by ensureMessenger or selectSession and torn down under the lock by disconnectMessenger;
 * createInstance must run before any static accessor.
 */
package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import unnamed.Account;
import unnamed.Buddy;
import unnamed.RecentEntry;
import unnamed.ChatGroup;
import unnamed.ConnectionManager;
import unnamed.ContactsPanel;
import unnamed.DisplayNameFormatter;
import unnamed.LifestreamManager;
import unnamed.ListSetting;
import unnamed.ProgressView;
import unnamed.LoginNameFormatter;
import unnamed.MainCanvas;
import unnamed.MainScreen;
import unnamed.Message;
import unnamed.NameFormatter;
import unnamed.NameSorter;
import unnamed.NetworkSorter;
import unnamed.ScreenId;
import unnamed.StatusSorter;
import unnamed.Storage;

/**
 * Process-wide singleton. createInstance builds it once and release drops it; every static
 * accessor goes through getInstance, which throws until createInstance has run.
 */
public final class MessengerApp {

	/**
	 * Stays null while the constructor runs, because createInstance assigns it only afterwards, so
	 * code reached from the constructor gets an IllegalStateException from getInstance.
	 */
	private static MessengerApp instance;

	private final MainCanvas		display;
	private final String			version;
	/**
	 * Held by disconnectMessenger while it tears down the connection; it is a different monitor
	 * from the one the synchronized getters and setters use.
	 */
	private final Object			lock;
	private com.ralnerex.messenger.Account			account;
	private boolean				ready;
	private volatile boolean		loggingIn						= false;
	private volatile boolean		reconnecting					= false;
	private volatile boolean		refreshing						= false;
	private final UserProfile		profile;
	private final ImageCache	roster;
	private MessengerController	displayManager;
	private LifestreamManager	mediaHandler;
	private LifestreamAccess			connector;
	private final Vector		listeners;
	/**
	 * Also returned as-is by getSessions and getAccounts, so callers see and change the live list.
	 */
	private final Vector		sessions;
	/**
	 * Emptied at the start of every selectSession call.
	 */
	private final Vector		pendingList;
	/**
	 * Buddy tree shown in the contacts panel; showScreen empties it and refills it under a new
	 * sorter branch.
	 */
	private final ChatGroup		renderQueue;
	private MainScreen			navigator;
	private final UserSettings	settings;
	private ServerResponseHandler storage;
	private ConnectionManager	messenger;
	private StartupThread			worker;
	private String				userId;
	private String				userKey;
	/**
	 * Keyed by "aid:protocol" with the protocol lowercased; set back to null once it empties, so
	 * null also means empty.
	 */
	private Hashtable			pendingSessions;
	private Buddy				previousScreen;
	private unnamed.Popup			popup;
	private Timer				timer;
	private Runnable			pendingAction;
	private final int			buildNumber;
	private final EmoticonLoader	presence;
	/**
	 * Guards activeItem and the pending-session entry setActiveItem adds with it.
	 */
	private final byte[]		syncLock						= new byte[0];
	private Credentials	activeItem;

	/**
	 * Order matters: settings are loaded before the lifestream flag is read, and the navigator and
	 * its command bar exist before refreshUi and the sort settings are applied. The popup is
	 * capped at 90% of the screen width and half its height, for example 216 by 160 on a 240 by
	 * 320 screen.
	 */
	private MessengerApp(MainCanvas canvas) {
		this.display = canvas;
		this.roster = new ImageCache();
		this.pendingList = new Vector();
		this.profile = new UserProfile();
		this.presence = new EmoticonLoader();
		this.lock = new byte[0];
		this.ready = false;
		this.listeners = new Vector();
		this.sessions = new Vector();
		this.renderQueue = new ChatGroup(true);
		this.displayManager = new MessengerController(this);
		this.navigator = new MainScreen(this);
		this.navigator.buildMenus();
		this.storage = new ServerResponseHandler(this);
		this.settings = new UserSettings(this);
		this.settings.load();

		// Lifestream support is built and its access object registered as a session listener only
		// when the loaded settings carry the flag.
		if (this.settings.hasLifestreamFlag()) {
			this.mediaHandler = new LifestreamManager(this);
			this.connector = LifestreamAccess.getInstance();
			this.addListener(connector);
		}

		this.popup = new unnamed.Popup();
		this.popup.setMaxSize((90 * MainCanvas.getScreenWidth()) / 100, MainCanvas.getScreenHeight() / 2);
		this.navigator.getCommandBar().init();
		this.refreshUi();
		// With a contacts panel present, the panel takes the settings itself; otherwise showScreen
		// only rebuilds the buddy tree.
		if (this.navigator.getContactsPanel() != null) {
			this.navigator.getContactsPanel().applySettings(settings.getContactSort(), settings.getNameShow(), settings.isHideOffline());
		} else {
			this.showScreen(settings.getContactSort(), settings.getNameShow());
		}

		// Integer.parseInt throws NumberFormatException if the "build" property is missing or not
		// numeric, so construction fails.
		this.buildNumber = Integer.parseInt(Resources.getInstance().getProperty("build"));
		this.version = new StringBuffer().append("version ").append(AppMIDlet.getInstance().getAppProperty("MIDlet-Version")).append(" build ").append(this.buildNumber)
				.toString();
		this.displayManager.attach(this.navigator, this.settings, this.storage);

		// The quick path runs only when the connection was tested and the saved build equals this
		// one. Any other case wipes storage, resets settings and shows LOGIN if the command bar is
		// configured, otherwise INTRO.
		if (this.settings.isConnectionTested() && this.settings.getBuildNr() == this.buildNumber) {
			Resources.getInstance().load();
			this.displayManager.refreshMainScreen(false, false);
		} else {
			Storage.clear();
			this.settings.resetAll();
			this.navigator.showScreen(this.navigator.getCommandBar().isConfigured() ? ScreenId.LOGIN : ScreenId.INTRO, true);
		}
	}

	public static synchronized MessengerApp getInstance() {
		if (instance == null) {
			throw new IllegalStateException("getInstance(AppCanvas ac) should be called first");
		} else {
			return instance;
		}
	}

	/**
	 * Repeat calls return the first instance unchanged. The worker starts only when construction
	 * ended on the LOGIN screen, and only after instance is assigned, so it can use getInstance.
	 */
	public static synchronized MessengerApp createInstance(MainCanvas canvas) {
		if (instance == null) {
			MessengerApp app = new MessengerApp(canvas);
			instance = app;
			if (app.navigator.getCurrentScreen() == ScreenId.LOGIN) {
				app.startWorker();
			}
		}

		return instance;
	}

	public static synchronized boolean hasInstance() {
		return instance != null ? true : false;
	}

	/**
	 * Drops the controller, navigator and response handler from the old object before clearing the
	 * singleton, so a later createInstance builds everything afresh.
	 */
	public static synchronized void release() {
		if (instance != null) {
			instance.displayManager = null;
			instance.navigator = null;
			instance.storage = null;
			instance = null;
		}
	}

	/**
	 * Needs account and messenger to be set. The profile language is sent at most once, with
	 * underscores turned into hyphens ("en_US" becomes "lang=en-US"), and the saved flag stops
	 * repeats.
	 */
	public final void applyLanguage(String langCode) {
		this.account.setLanguage(langCode);
		if (!this.settings.isProfileLangSaved() && this.settings.getLanguage() != null) {
			getMessenger().updateProfile(this.account, "lang=" + this.settings.getLanguage().replace('_', '-'));
			this.settings.markProfileLangSaved(true);
			this.settings.save();
		}

		this.messenger.requestServices();
		this.popup.refresh(true);
	}

	public final unnamed.Popup getPopup() {
		return this.popup;
	}

	public final void refreshUi() {
		unnamed.CommandBar cb;
		// The instanceof test also skips a null command bar.
		if ((cb = this.navigator.getCommandBar()) instanceof unnamed.CommandBar) {
			cb.refreshLabels();
		}

		this.navigator.getStatusBar().reset();
	}

	/**
	 * The standard pack is always loaded first with a false flag, then each pack named in settings
	 * with a true flag, in list order.
	 */
	public final void loadResources() {
		EmoticonPacks.load("/standard.eep", false);
		Vector tmp = this.settings.getEmoPacks();

		for (int i = 0; i < tmp.size(); ++i) {
			String fName;
			EmoticonPacks.load(fName = (String) tmp.elementAt(i), true);
		}

	}

	/**
	 * Duplicates are checked first: an equal session already in the list gives 3 even when its
	 * fields are empty. Otherwise an empty login or password gives 2, a login the provider rejects
	 * gives 1, and anything else gives 0.
	 */
	public static int validateSession(Account session) {
		String login = session.getUsername();
		String pass = session.getPassword();
		Network provider = session.getProvider();
		MessengerApp app = getInstance();

		Enumeration s = app.sessions.elements();
		while (s.hasMoreElements()) {
			Account sess;
			if ((sess = (Account) s.nextElement()).equals(session)) {
				return 3;
			}
		}

		if (login.length() >= 1 && pass.length() >= 1) {
			return !provider.isValidLogin(login) ? 1 : 0;
		} else {
			return 2;
		}
	}

	/**
	 * Does nothing unless an account exists, is active, isn't OFFLINE and a messenger exists. It
	 * sends presence to each session whose provider syncs status, then marks the account ACTIVE
	 * and publishes it.
	 */
	public final void sendAllPresence() {
		if (this.account != null && this.account.getState() != PresenceState.OFFLINE && this.account.isActive() && this.messenger != null) {
			for (int i = 0; i < this.sessions.size(); ++i) {
				Account s;
				if ((s = (Account) this.sessions.elementAt(i)).getProvider().supportsStatusSync()) {
					this.sendPresenceTo(s);
				}
			}

			this.account.setState(PresenceState.ACTIVE);
			this.messenger.publishStatus(this.account);
		}
	}

	public final void sendPresenceTo(Account session) {
		// Only sessions whose username ends with the account's domain get the status.
		if (this.account.isActive() && session.getUsername().endsWith(this.account.getDomain(false)) && this.account.getState() != PresenceState.OFFLINE && this.messenger != null) {
			this.messenger.setStatus(session, PresenceState.ACTIVE, this.account.getDomain(false));
		}
	}

	public final void reloadScreen() {
		this.showScreen(this.settings.getContactSort(), this.settings.getNameShow());
	}

	/**
	 * showName 0 selects display names and 1 login names; any other value passes a null formatter.
	 * contactSort 0, 1 and 2 select status, name and network sorting; any other value adds no
	 * branch. Items are captured before clear so no buddy is lost, and they are re-added while the
	 * queue is suspended.
	 */
	public final void showScreen(int contactSort, int showName) {
		NameFormatter nameShow;
		nameShow = null;

		switch (showName) {
			case 0:
				nameShow = new DisplayNameFormatter();
				break;
			case 1:
				nameShow = new LoginNameFormatter();
		}

		Vector items = this.renderQueue.getAllItems();
		this.renderQueue.clear();
		this.renderQueue.setSuspended(true);
		switch (contactSort) {
			case 0:
				this.renderQueue.addBranch(new StatusSorter(nameShow));
				break;
			case 1:
				this.renderQueue.addBranch(new NameSorter(nameShow));
				break;
			case 2:
				this.renderQueue.addBranch(new NetworkSorter(nameShow));
		}

		Enumeration i = items.elements();

		while (i.hasMoreElements()) {
			this.renderQueue.addEntry((Buddy) i.nextElement());
		}

		this.renderQueue.setSuspended(false);
		if (this.navigator.getContactsPanel() != null) {
			this.navigator.getContactsPanel().rebuild();
		}

	}

	public final boolean isReady() {
		return this.ready;
	}

	public final void markReady() {
		this.ready = true;
	}

	public final MainCanvas getDisplay() {
		return this.display;
	}

	public final MainScreen getNavigator() {
		return this.navigator;
	}

	public final synchronized ConnectionManager getMessenger() {
		return this.messenger;
	}

	public final synchronized void setMessenger(ConnectionManager m) {
		this.messenger = m;
	}

	/**
	 * Unlike setMessenger, this check-then-create isn't synchronized.
	 */
	public final void ensureMessenger() {
		if (this.messenger == null) {
			this.messenger = new ConnectionManager(this, 2, this.storage);
		}

	}

	public final UserSettings getSettings() {
		return this.settings;
	}

	public final ServerResponseHandler getStore() {
		return this.storage;
	}

	public final MessengerController getDisplayManager() {
		return this.displayManager;
	}

	/**
	 * Builds a fresh Vector holding only accounts that are both enabled and online, so the caller
	 * may change it freely.
	 */
	public final Vector getOnlineSessions(boolean includeFlushed) {
		Vector ret = new Vector();
		Enumeration s = this.sessions.elements();

		while (s.hasMoreElements()) {
			Account sess = (Account) s.nextElement();
			if (sess.isEnabled() && sess.isOnline()) {
				ret.addElement(sess);
			}
		}

		return ret;
	}

	public final Vector getSessions() {
		return this.sessions;
	}

	public final boolean hasConnectedSession() {
		boolean found = false;
		Enumeration s = this.sessions.elements();

		while (s.hasMoreElements()) {
			Account sess;
			int status;
			// Stops at the first session in state 2 whose provider is primary.
			if ((status = (sess = (Account) s.nextElement()).getState()) == 2 && sess.getProvider().isPrimary()) {
				found = true;
				break;
			}
		}

		return found;
	}

	/**
	 * An empty session list counts as having no active sessions; state 1 or 2 on any session makes
	 * the result false.
	 */
	public final boolean noActiveSessions() {
		boolean ret = true;
		Enumeration s = this.sessions.elements();

		while (s.hasMoreElements()) {
			int status;
			if ((status = ((Account) s.nextElement()).getState()) == 2 || status == 1) {
				ret = false;
				break;
			}
		}

		return ret;
	}

	/**
	 * Logins match case-insensitively, but the provider must be the same object. Returns null when
	 * nothing matches.
	 */
	public final Account findSession(String login, Network protocol) {
		Enumeration s = this.sessions.elements();

		Account sess;
		do {
			if (!s.hasMoreElements()) {
				return null;
			}
		} while (!(sess = (Account) s.nextElement()).getUsername().toLowerCase().equals(login.toLowerCase()) || sess.getProvider() != protocol);

		return sess;
	}

	/**
	 * The contacts panel is built first if missing. A session already present isn't added twice,
	 * yet listeners are notified on every call.
	 */
	public final void addSession(Account sess) {
		ContactsPanel p;
		if ((p = this.navigator.getContactsPanel()) == null) {
			this.navigator.buildContacts();
		}

		synchronized (this.sessions) {
			if (!this.sessions.contains(sess)) {
				this.sessions.addElement(sess);
			}
		}

		Enumeration i = this.listeners.elements();

		while (i.hasMoreElements()) {
			((SessionListener) i.nextElement()).sessionAdded(sess);
		}

	}

	/**
	 * Listeners are told even when the session wasn't in the list.
	 */
	public final void removeSession(Account sess) {
		this.sessions.removeElement(sess);
		Enumeration i = this.listeners.elements();

		while (i.hasMoreElements()) {
			((SessionListener) i.nextElement()).sessionRemoved(sess);
		}

	}

	public final void addListener(SessionListener listener) {
		if (!this.listeners.contains(listener)) {
			this.listeners.addElement(listener);
		}

	}

	public final void removeListener(SessionListener listener) {
		this.listeners.removeElement(listener);
	}

	/**
	 * A recent-chat entry is unwrapped to its buddy, so both the recents list and the buddy tree
	 * drop the same object.
	 */
	public final void pushScreen(Buddy buddy) {
		if (buddy instanceof RecentEntry) {
			buddy = ((RecentEntry) buddy).getBuddy();
		}

		RecentChats.getInstance().removeChat(buddy);
		this.renderQueue.removeEntry(buddy);
	}

	/**
	 * Uses the same key as addPendingSession: aid "a1" with protocol "Jabber" looks up
	 * "a1:jabber". The entry is removed, and the table is dropped once empty.
	 */
	public final Account removePendingSession(String aid, String protocolName) {
		if (this.pendingSessions == null) {
			return null;
		} else {
			Account sess = (Account) this.pendingSessions.remove(new StringBuffer().append(aid).append(":").append(protocolName.toLowerCase()).toString());
			if (this.pendingSessions.isEmpty()) {
				this.pendingSessions = null;
			}

			return sess;
		}
	}

	/**
	 * Calls with a null protocolName store nothing.
	 */
	public final void addPendingSession(String aid, String protocolName, Account session) {
		if (protocolName != null) {
			this.pendingSessions = this.pendingSessions == null ? new Hashtable() : this.pendingSessions;
			this.pendingSessions.put(new StringBuffer().append(aid).append(":").append(protocolName.toLowerCase()).toString(), session);
		}

	}

	public final String getVersion() {
		return this.version;
	}

	public final Object getLock() {
		return this.lock;
	}

	public final synchronized boolean isLoggingIn() {
		return this.loggingIn;
	}

	public final synchronized void setLoggingIn(boolean loggingIn) {
		this.loggingIn = loggingIn;
	}

	public final synchronized UserProfile getProfile() {
		return this.profile;
	}

	public final synchronized EmoticonLoader getPresence() {
		return this.presence;
	}

	public final Vector getPendingList() {
		return this.pendingList;
	}

	public final synchronized com.ralnerex.messenger.Account getAccount() {
		return this.account;
	}

	public final synchronized void setAccount(com.ralnerex.messenger.Account v) {
		this.account = v;
	}

	/**
	 * Clears the provider lists on the add-account and edit-network panels, refills both from
	 * every Network in order, and selects the first entry. A stored pending action then runs once
	 * and is cleared.
	 */
	public final void refreshAccountScreens() {
		this.loadResources();
		ListSetting[] providers = new ListSetting[] { (ListSetting) this.navigator.findPanel("addaccount_ea").getItem("provider"),
				(ListSetting) this.navigator.findPanel("edit_network").getItem("provider") };
		int i;

		for (i = 0; i < providers.length; ++i) {
			providers[i].getList().clear();
		}

		Enumeration e = Network.elements();

		while (e.hasMoreElements()) {
			Network p = (Network) e.nextElement();

			for (i = 0; i < providers.length; ++i) {
				providers[i].getList().appendItemWithData(p.getName(), p);
			}
		}

		for (i = 0; i < providers.length; ++i) {
			providers[i].setSelectedIndex(0);
			providers[i].refresh();
		}

		if (this.pendingAction != null) {
			this.pendingAction.run();
			this.pendingAction = null;
		}

	}

	public final ChatGroup getCommandQueue() {
		return this.renderQueue;
	}

	/**
	 * Resets the login gauge to 0 and cancels any running worker before starting a new one, so
	 * only one startup thread is tracked.
	 */
	public final synchronized void startWorker() {
		ProgressView signInSettings;
		(signInSettings = (ProgressView) this.navigator.getScreenState(ScreenId.LOGIN).getContent()).getGauge().setValue(0);
		this.stopWorker();
		this.worker = new StartupThread(this, signInSettings);
		this.worker.start();
	}

	public final synchronized void stopWorker() {
		if (this.worker != null) {
			this.worker.cancel();
			this.worker = null;
		}

	}

	public final boolean isReconnecting() {
		return this.reconnecting;
	}

	public final void clearReconnecting(boolean reconnecting) {
		this.reconnecting = false;
	}

	public final String getUserId() {
		return this.userId;
	}

	public final String getUserKey() {
		return this.userKey;
	}

	public final void setCredentials(String login, String key) {
		this.userId = login;
		this.userKey = key;
	}

	public final void setPendingAction(Runnable pendingAction) {
		this.pendingAction = pendingAction;
	}

	public final Timer getTimer() {
		return this.timer;
	}

	/**
	 * The previous timer is cancelled before being replaced.
	 */
	public final void setTimer(Timer timer) {
		this.cancelTimer();
		this.timer = timer;
	}

	public final synchronized void cancelTimer() {
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}

	}

	public final boolean isRefreshing() {
		return this.refreshing;
	}

	public final void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
	}

	public final Buddy getPreviousScreen() {
		return this.previousScreen;
	}

	public final void setPreviousScreen(Buddy previousScreen) {
		this.previousScreen = previousScreen;
	}

	public final LifestreamManager getMediaHandler() {
		return this.mediaHandler;
	}

	public final ImageCache getRoster() {
		return this.roster;
	}

	/**
	 * Always disconnects and refreshes the main screen. Settings are reset and the account cleared
	 * only when the session itself was invalidated, and in that case the alert shows the
	 * translated text instead of the given reason.
	 */
	public final void onLoginInvalidated(boolean sessionInvalidated, String reason) {
		this.disconnectMessenger();
		if (sessionInvalidated) {
			this.settings.reset(false);
			this.setAccount((com.ralnerex.messenger.Account) null);
		}

		this.displayManager.refreshMainScreen(false, false);
		Resources t = Resources.getInstance();
		this.displayManager.getAlerts().show(new Message("ea_login_invalidated", t.translate("%TXT_ALERT%"),
																															sessionInvalidated ? t.translate("%TXT_M_EA_LOGIN_INVALIDATED%") : reason, "warning", 0,
																															this.displayManager, (String) null));
	}

	public final void disconnectMessenger() {

		// Holding lock keeps two callers from disconnecting and clearing the same connection at
		// once.
		synchronized (this.lock) {
			if (this.messenger != null) {
				this.messenger.disconnect(true);
				this.setMessenger((ConnectionManager) null);
			}

		}

	}

	/**
	 * An Account is also stored as a pending session keyed by its account id and lowercased
	 * username, for example "a1:bob" for username "Bob".
	 */
	public final void setActiveItem(Credentials ct) {
		synchronized (this.syncLock) {
			if (ct instanceof Account) {
				Account sess = (Account) ct;
				this.addPendingSession(sess.getAccountId(), sess.getUsername(), sess);
			}

			this.activeItem = ct;
		}

	}

	public final Credentials getActiveItem() {
		synchronized (this.syncLock) {
			return this.activeItem;
		}
	}

	/**
	 * The presence to connect with comes from the current account, or ONLINE when none is set. The
	 * session is marked state 1 before connect is called.
	 */
	public final void selectSession(Account session) {
		Vector chatOpenRequests;
		(chatOpenRequests = this.pendingList).removeAllElements();
		this.ensureMessenger();
		PresenceState status = this.getAccount() != null ? this.getAccount().getState() : PresenceState.ONLINE;
		this.setActiveItem((Credentials) session);
		session.setState(1);
		this.getMessenger().connect(session, status, true);
	}

	/**
	 * A display name is derived only when the account's name is null or blank; the status bar is
	 * updated either way.
	 */
	public final void ensureDisplayName() {
		if (this.account != null) {
			String nick = null;
			String oldNick = null;
			if ((oldNick = this.account.getDisplayName()) == null || oldNick.trim().equals("")) {
				nick = getDisplayName(this.sessions, true);
				this.account.setDisplayName(nick);
			}

			this.navigator.getStatusBar().setUser(this.account);
		}

	}

	/**
	 * Skipping offline sessions when asked, the first PREFERRED or PREFERRED_ALT session wins at
	 * once. Otherwise the first DEFAULT session is used, and failing that the very first session,
	 * checked before the offline filter. Example: an offline PREFERRED first, then an online
	 * DEFAULT, gives the DEFAULT one.
	 */
	public static String getDisplayName(Vector sessionsToCheck, boolean ignoreOfflines) {
		System.out.println(new StringBuffer().append("getUserFriendlyDisplayName() called with...").append("sessionsToCheck: ").append(sessionsToCheck)
																				.append(", ignoreOfflines: ").append(ignoreOfflines).toString());
		Account foundSession = null;
		Account defaultSession = null;
		Account firstSession = null;
		Enumeration e = sessionsToCheck.elements();

		while (e.hasMoreElements()) {
			Account currSession;
			Network provider = (currSession = (Account) e.nextElement()).getProvider();
			if (firstSession == null) {
				firstSession = currSession;
			}

			if (ignoreOfflines && !PresenceState.ONLINE.equals(currSession.getStatus())) {
				continue;
			}

			if (Network.PREFERRED.equals(provider)) {
				foundSession = currSession;
				break;
			}

			if (Network.PREFERRED_ALT.equals(provider)) {
				foundSession = currSession;
				break;
			}

			if (Network.DEFAULT.equals(provider) && defaultSession == null) {
				defaultSession = currSession;
			}
		}

		foundSession = foundSession != null ? foundSession : (defaultSession != null ? defaultSession : firstSession);
		String nick = null;
		if (foundSession != null) {
			System.out.println(new StringBuffer().append("foundSession: ").append(foundSession).toString());
			if ((nick = foundSession.getNickname()) == null) {
				String email = foundSession.getUsername();
				if (email != null) {
					int idx;
					if ((idx = email.indexOf(64)) != -1) {
						email = email.substring(0, idx);
					}

					nick = email;
				}
			}

			System.out.println(new StringBuffer().append("nickName: ").append(foundSession).toString());
		}

		// An empty list, or a chosen session with neither nickname nor username, yields "".
		return nick != null ? nick : "";
	}

	// package-level access to private state for helper classes
	static UserProfile profileOf(MessengerApp app) {
		return app.profile;
	}

	static ServerResponseHandler storeOf(MessengerApp app) {
		return app.storage;
	}

	/** The master, typed as the settings store it. */
	public final void setAccount(Credentials v) {
		// The cast throws ClassCastException for any Credentials that isn't this package's
		// Account.
		this.setAccount((com.ralnerex.messenger.Account) v);
	}

	public final Vector getAccounts() {
		return this.sessions;
	}

	/** The server clock: the connection, or a clock-only one when there is none. */
	public final ConnectionManager getServerClock() {
		// Falls back to the shared clock-only instance, so callers never get null.
		ConnectionManager m = this.getMessenger();
		return m != null ? m : ConnectionManager.CLOCK;
	}

	/** The account typed on the network-login screen, kept by service name and login. */
	/** True when there are accounts and every one is disabled (state 4). */
	public final boolean areAllAccountsDisabled() {
		Enumeration s = this.sessions.elements();
		// An empty session list gives false, not true.
		if (!s.hasMoreElements()) {
			return false;
		}
		while (s.hasMoreElements()) {
			if (((Account) s.nextElement()).getState() != 4) {
				return false;
			}
		}
		return true;
	}

	/** True when a signed-in account's network lets buddies be added. */
	public final boolean canAddBuddy() {
		Enumeration s = this.sessions.elements();
		while (s.hasMoreElements()) {
			Account sess = (Account) s.nextElement();
			// Checks getNetwork rather than getProvider and stops at the first matching session in
			// state 2.
			if (sess.getState() == 2 && sess.getNetwork().canAddBuddies()) {
				return true;
			}
		}
		return false;
	}

	/** Ends the app once signing out is done. */
	public final void stopPolling() {
		// Does nothing when no connection exists.
		ConnectionManager m = this.getMessenger();
		if (m != null) {
			m.stopPolling();
		}
	}

	static UserProfile registrationOf(MessengerApp app) {
		// Same object as profileOf returns.
		return profileOf(app);
	}
}
