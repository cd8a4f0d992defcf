package com.ralnerex.messenger;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A presence value (online, away, busy, invisible, offline, idle); toString gives the wire value.
 */
public final class PresenceState {
	public static final PresenceState ONLINE = new PresenceState("online", "%TXT_ONLINE%");
	public static final PresenceState AWAY = new PresenceState("away", "%TXT_AWAY%");
	public static final PresenceState BUSY = new PresenceState("busy", "%TXT_BUSY%");
	public static final PresenceState INVISIBLE = new PresenceState("invisible", "%TXT_INVISIBLE%");
	public static final PresenceState OFFLINE = new PresenceState("offline", "%TXT_OFFLINE%");
	/** Away with the server's idle flag (bi="true"); sent as away. */
	public static final PresenceState IDLE = new PresenceState("away", "%TXT_IDLE%");
	public static final PresenceState UNSPECIFIED = OFFLINE;
	public static final PresenceState ACTIVE = ONLINE;
	public static final PresenceState DEFAULT = ONLINE;
	/**
	 * MENU order is both the match order of fromString and the status menu order.
	 */
	private static final PresenceState[] MENU = { ONLINE, AWAY, BUSY, INVISIBLE, OFFLINE };

	private final String value;
	private final String labelKey;

	private PresenceState(String value, String labelKey) {
		this.value = value;
		this.labelKey = labelKey;
	}

	/** Parses a wire value; unknown or null values give OFFLINE. */
	public static PresenceState fromString(String value) {
		for (int i = 0; i < MENU.length; i++) {
			// A null value never matches, so it falls through to OFFLINE.
			if (MENU[i].value.equalsIgnoreCase(value)) {
				return MENU[i];
			}
		}
		return OFFLINE;
	}

	/** The values offered in the status menu, in menu order (the network is not consulted). */
	public static Enumeration listFor(Network network) {
		Vector list = new Vector();
		for (int i = 0; i < MENU.length; i++) {
			list.addElement(MENU[i]);
		}
		return list.elements();
	}

	/** The value at a status menu index; the menu leaves out UNSPECIFIED. */
	public static PresenceState byMenuIndex(int index, Network network) {
		int n = 0;
		for (Enumeration e = listFor(network); e.hasMoreElements();) {
			PresenceState state = (PresenceState) e.nextElement();
			// UNSPECIFIED is the OFFLINE object, so OFFLINE takes no index. Indices 0..3 give
			// ONLINE to INVISIBLE, and any other index gives DEFAULT (ONLINE).
			if (state != UNSPECIFIED && n++ == index) {
				return state;
			}
		}
		return DEFAULT;
	}

	public final String getLabel() {
		return Resources.getInstance().translate(this.labelKey);
	}

	public final String toString() {
		return this.value;
	}
}
