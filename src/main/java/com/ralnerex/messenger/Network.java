package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.Vector;

import unnamed.Account;
import unnamed.Buddy;

/**
 * An IM network (MSN, Yahoo!, ...): wire code, label, icon and what it supports; instances are canonical.
 */
public final class Network {
	/**
	 * These two lists must stay declared above the constants. Static fields initialise in textual
	 * order, and the constructor adds to both.
	 */
	private static final Vector known = new Vector();
	private static Vector supported = new Vector();
	private static boolean loaded;
	private static int roomCounter;

	public static final Network MSN = new Network("MSN", "MSN", true);
	public static final Network YAHOO = new Network("YAHOO", "Yahoo!", true);
	public static final Network ICQ = new Network("ICQ", "ICQ", true);
	public static final Network AIM = new Network("AIM", "AIM", true);
	public static final Network GTALK = new Network("GTALK", "GTalk", true);
	public static final Network FACEBOOK = new Network("FACEBOOK", "Facebook", true);
	/** The old Facebook chat login, unknown to the server's list; its accounts keep the raw name. */
	public static final Network FACEBOOK_CHAT = new Network("FACEBOOKCHAT", "Facebook", false);
	/** The gateway's own network. */
	public static final Network DEFAULT = new Network("RALNEREX", "ralneRex", false);
	/** Any network the client does not know; fromName("MASTER") gives it too. */
	public static final Network UNKNOWN = new Network("UNKNOWN", "?", false);
	/** An add-account option that needs no login; not offered by the server's list. */
	public static final Network NO_LOGIN = new Network("NOLOGIN", "", false);
	/** Style of system texts (no network emoticons). */
	public static final Network SYSTEM = new Network("SYSTEM", "", false);
	/**
	 * PREFERRED is MSN itself, not a separate network, so == comparisons with MSN hold.
	 */
	public static final Network PREFERRED = MSN;
	public static final Network PREFERRED_ALT = FACEBOOK;

	private final String code;
	private String label;

	private Network(String code, String label, boolean register) {
		this.code = code;
		this.label = label;
		if (register) {
			known.addElement(this);
			supported.addElement(this);
		}
	}

	/** The canonical network for a wire name, UNKNOWN for any other name (MASTER included). */
	public static Network fromName(String name) {
		// Case is ignored, so "msn" gives MSN. A null name gives UNKNOWN.
		Network n = lookup(name, true);
		return n == null ? UNKNOWN : n;
	}

	/** The known network with this code, or null. */
	public static Network lookup(String code, boolean ignoreCase) {
		if (code == null) {
			return null;
		}
		for (int i = 0; i < known.size(); i++) {
			Network n = (Network) known.elementAt(i);
			if (ignoreCase ? n.code.equalsIgnoreCase(code) : n.code.equals(code)) {
				return n;
			}
		}
		return null;
	}

	/** The networks the server supports, in its order. */
	public static Enumeration elements() {
		return supported.elements();
	}

	/** The network at an index of elements(), as the provider selectors list them. */
	public static Network byIndex(int index) {
		// An index outside the current list gives UNKNOWN rather than an error.
		return index >= 0 && index < supported.size() ? (Network) supported.elementAt(index) : UNKNOWN;
	}

	/** Parses the server's list "CODE|Label,CODE|Label,..." and makes it the supported list. */
	public static synchronized void loadServices(String list) {
		Vector result = new Vector();
		int start = 0;
		// A null list yields an empty supported list, yet loaded still becomes true.
		while (list != null && start < list.length()) {
			int end = list.indexOf(',', start);
			if (end == -1) {
				end = list.length();
			}
			String item = list.substring(start, end).trim();
			start = end + 1;
			// Blank items, as from ",," or a trailing comma, are skipped.
			if (item.length() == 0) {
				continue;
			}
			int bar = item.indexOf('|');
			// For example, "GTALK|GTalk" finds GTALK and relabels it "GTalk". An item without '|'
			// is a bare code.
			String code = bar == -1 ? item : item.substring(0, bar);
			Network n = lookup(code, true);
			if (n == null) {
				// An unknown code becomes a new network with the code upper-cased and the raw code
				// as label. It joins known, so later lookups return it and isPrimary is true for
				// it.
				n = new Network(code.toUpperCase(), code, false);
				known.addElement(n);
			}
			if (bar != -1) {
				// The label changes on the shared instance, so every holder of it sees the
				// server's text.
				n.label = item.substring(bar + 1);
			}
			result.addElement(n);
		}
		// A network left out of the list stays in known: lookup still finds it, and isPrimary
		// stays true.
		supported = result;
		loaded = true;
	}

	public static boolean isLoaded() {
		return loaded;
	}

	/** The supported networks' labels, comma separated. */
	public static String getSupportedNames() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < supported.size(); i++) {
			sb.append(i > 0 ? ", " : "").append(((Network) supported.elementAt(i)).label);
		}
		return sb.toString();
	}

	/** The account's row text: network icon and the account's name. */
	public static String formatLabel(Account account) {
		return new StringBuffer().append("`i").append(account.getNetwork().getIconName()).append("` ").append(account.getUsername()).toString();
	}

	/** The server label, e.g. "Yahoo!". */
	public final String getLabel() {
		return this.label;
	}

	/** The option text in the provider selectors: icon and label. */
	public final String getName() {
		return new StringBuffer().append("`i").append(getIconName()).append("` ").append(this.label).toString();
	}

	/** The bare icon name, e.g. "yahoo". */
	public final String getIconName() {
		// Other icon names are the lower-cased code; for example, FACEBOOKCHAT gives
		// "facebookchat".
		return this == DEFAULT ? "ebuddy_icon" : this.code.toLowerCase();
	}

	/** The icon as text markup. */
	public final String getId() {
		return "`i" + getIconName() + "`";
	}

	/** The item text of the first-use network list. */
	public final String getIcon() {
		return getName();
	}

	public final boolean isValidLogin(String login) {
		if (login == null || login.length() == 0 || login.indexOf(' ') != -1) {
			return false;
		}
		// An e-mail login needs an '@' that is not the first character: "@x" fails, "a@x" passes.
		return !isEmailLogin() || login.indexOf('@') > 0;
	}

	/** Whether the login is an e-mail address. */
	public final boolean isEmailLogin() {
		return this == MSN || this == GTALK || this == FACEBOOK;
	}

	public final boolean isPrimary() {
		// True for the registered networks and for those added from the server's list.
		// FACEBOOK_CHAT, DEFAULT, UNKNOWN, NO_LOGIN and SYSTEM are never in known, since a listed
		// code equal to theirs makes a new instance.
		return known.contains(this);
	}

	public final boolean supportsStatusSync() {
		return false;
	}

	public final boolean hasTypingStop() {
		return true;
	}

	public final boolean canBlockStrangers() {
		return true;
	}

	public final int getReconnectDelay() {
		return 0;
	}

	/** Whether others see this presence (not invisible or offline). */
	public final boolean isVisible(PresenceState presence) {
		// IDLE counts as visible; only INVISIBLE and OFFLINE do not.
		return presence != PresenceState.INVISIBLE && presence != PresenceState.OFFLINE;
	}

	public final boolean showsScreenName() {
		return true;
	}

	public final boolean supportsLifestream() {
		return this == FACEBOOK;
	}

	public final boolean supportsConference() {
		return isPrimary();
	}

	/** Whether a nudge can be sent, in a group chat or to one buddy. */
	public final boolean supportsNudge(boolean groupChat) {
		// The answer is the same for a group chat and for a single buddy.
		return isPrimary();
	}

	public final boolean supportsBlocking() {
		return isPrimary();
	}

	public final boolean supportsDelete() {
		return isPrimary();
	}

	/** Orders networks by their label. */
	public final int compareTo(Network other) {
		// Labels can change in loadServices, so the order can change once the server's list
		// arrives.
		return this.label.toLowerCase().compareTo(other.label.toLowerCase());
	}

	public final boolean supportsNickname() {
		return isPrimary();
	}

	public final boolean supportsOfflineMessages() {
		return isPrimary();
	}

	public final boolean canAddBuddies() {
		return isPrimary();
	}

	/** Whether one invite request may name several buddies, comma separated. */
	public final boolean invitesMany() {
		return true;
	}

	/** Whether a conference needs a new room (a new room id) rather than the open chat. */
	public final boolean needsNewRoom() {
		return true;
	}

	/** A new room id for a conference started from a chat with the buddy. */
	public final String newRoomId(Buddy buddy) {
		synchronized (Network.class) {
			// The counter, under the class lock, keeps apart two ids made in the same millisecond:
			// "room<millis>_1", "room<millis>_2".
			return new StringBuffer().append("room").append(System.currentTimeMillis()).append('_').append(++roomCounter).toString();
		}
	}

	/** Whether the server is told when a chat is closed. */
	public final boolean tellsClose() {
		return true;
	}

	/** Whether texts need the text codec. */
	public final boolean needsTextCodec() {
		return false;
	}

	/** The status message to send to an account in this state, or null when none is sent. */
	public final String statusText(PresenceState presence, int state, String message) {
		// Only state 2 sends the message; the presence is not consulted.
		return state == 2 ? message : null;
	}

	/** The wire code. */
	public final String toString() {
		return this.code;
	}
}
