/*
 * Holds one IM account's identity, which is a service name plus a login, along with its sign-in
 * state, presence, screen name and contact groups, and the listeners told when its state changes.
 * Only the state is read and written under the object's lock. setState tells listeners after it
 * leaves that lock. Equality and hashing ignore letter case. toString, which getId reuses, keeps
 * the case as given.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import com.ralnerex.messenger.Credentials;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.PresenceState;

/**
 * One account on an IM network; state 0 known, 1 signing in, 2 signed in, 3 signed out, 4 signing out or disabled.
 */
public final class Account extends Credentials {
	/**
	 * Set only by the constructor; getNetwork, getService, getProvider and getProtocol all return
	 * this same value.
	 */
	private Network network;
	/**
	 * Starts as network.toString() and can be replaced. equals, hashCode and toString depend on
	 * it, so it should not change while the account is a hash key.
	 */
	private String serviceName;
	private int state;
	private final Vector listeners = new Vector();
	private final Vector groups = new Vector();
	private boolean autoSignIn;
	private boolean valid;
	private boolean signedIn;
	private String hash;
	private PresenceState presence = PresenceState.OFFLINE;
	private String statusMessage;
	private String screenName;
	private int lifestreamState;

	/**
	 * The password passed to Credentials is empty, and network must be non-null because its
	 * toString is called here.
	 */
	public Account(Network network, String login) {
		super(login, "");
		this.network = network;
		this.serviceName = network.toString();
	}

	public final void setUserName(String login) {
		setUsername(login);
	}

	public final Network getNetwork() {
		return this.network;
	}

	public final Network getService() {
		return this.network;
	}

	public final Network getProvider() {
		return this.network;
	}

	public final Network getProtocol() {
		return this.network;
	}

	/** The raw service name; kept for networks the client does not know. */
	public final String getServiceName() {
		return this.serviceName;
	}

	public final void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public final String getNetworkId() {
		return this.serviceName;
	}

	public final String getAccountId() {
		return this.serviceName;
	}

	/** A stable key, also used as an XML element name. */
	public final String getId() {
		return toString();
	}

	public final synchronized int getState() {
		return this.state;
	}

	/** Sets the state and tells the listeners. */
	public final void setState(int state) {
		synchronized (this) {
			this.state = state;
		}
		// Listeners are copied into an array before the loop, so one that adds or removes
		// listeners during the call does not disturb it. Each is called on the thread that called
		// setState.
		AccountListener[] ls = new AccountListener[this.listeners.size()];
		this.listeners.copyInto(ls);
		for (int i = 0; i < ls.length; i++) {
			ls[i].onContact(this);
		}
	}

	/** Signing in or signed in. */
	public final boolean isActive() {
		int s = getState();
		return s == 1 || s == 2;
	}

	public final boolean isOnline() {
		return getState() == 2;
	}

	public final boolean isEnabled() {
		return getState() != 4;
	}

	public final void addListener(AccountListener listener) {
		// Duplicates are found with the listener's equals, so each listener is told only once.
		if (!this.listeners.contains(listener)) {
			this.listeners.addElement(listener);
		}
	}

	public final void removeListener(AccountListener listener) {
		this.listeners.removeElement(listener);
	}

	public final boolean isAutoSignIn() {
		return this.autoSignIn;
	}

	public final void setAutoSignIn(boolean autoSignIn) {
		this.autoSignIn = autoSignIn;
	}

	public final boolean isValid() {
		return this.valid;
	}

	public final void setValid(boolean valid) {
		this.valid = valid;
	}

	public final boolean isSignedIn() {
		return this.signedIn;
	}

	public final void setSignedIn(boolean signedIn) {
		this.signedIn = signedIn;
	}

	public final String getHash() {
		return this.hash;
	}

	public final void setHash(String hash) {
		this.hash = hash;
	}

	public final PresenceState getStatus() {
		return this.presence;
	}

	public final void setPresence(PresenceState presence) {
		this.presence = presence;
	}

	public final String getStatusMessage() {
		return this.statusMessage;
	}

	public final void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	public final String getScreenName() {
		return this.screenName;
	}

	public final void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	/** The screen name, or null when the network gave none. */
	public final String getNickname() {
		// An empty screen name counts as none, so getDisplayName falls back to the login.
		return this.screenName != null && this.screenName.length() > 0 ? this.screenName : null;
	}

	public final String getDisplayName() {
		String nick = getNickname();
		return nick != null ? nick : getUsername();
	}

	/** The account on the gateway's own network. */
	public final boolean isPrimary() {
		return this.network == Network.DEFAULT;
	}

	public final int getLifestreamState() {
		return this.lifestreamState;
	}

	public final void setLifestreamState(int lifestreamState) {
		this.lifestreamState = lifestreamState;
	}

	public final ContactEntry findGroup(String id) {
		for (int i = 0; i < this.groups.size(); i++) {
			ContactEntry group = (ContactEntry) this.groups.elementAt(i);
			// Returns the first group with that id; a group with a null id would throw here.
			if (group.getId().equals(id)) {
				return group;
			}
		}
		return null;
	}

	public final void addGroup(ContactEntry group) {
		this.groups.addElement(group);
	}

	public final Enumeration getGroups() {
		return this.groups.elements();
	}

	/** Same network (or raw service name) and the same login, ignoring case. */
	public final boolean equals(Object o) {
		if (!(o instanceof Account)) {
			return false;
		}
		Account other = (Account) o;
		// Both parts are compared ignoring case, so service "MSN" with login "Bob" equals "msn"
		// with "bob".
		return other.serviceName.equalsIgnoreCase(this.serviceName) && other.getUsername().equalsIgnoreCase(getUsername());
	}

	public final int hashCode() {
		// Built from the same lowercased parts as equals, so equal accounts hash alike: "MSN" and
		// "Bob" give the hash of "msn_bob".
		return (this.serviceName.toLowerCase() + "_" + getUsername().toLowerCase()).hashCode();
	}

	/** "CODE_login", as the settings store linked accounts. */
	public final String toString() {
		// Case is not folded here, so two equal accounts can give ids differing in case, such as
		// "MSN_Bob" and "msn_bob".
		return this.serviceName + "_" + getUsername();
	}
}
