package com.ralnerex.messenger;

import java.util.Hashtable;

import unnamed.ConnectionManager;

/**
 * Reports usage events (minimise, vibration on/off, quick text use, profile views, SMS invites...)
 * to the gateway as a "track" request while a connection is open.
 */
public final class Tracker {
	private static Tracker instance;

	/**
	 * Synchronized so that threads calling at the same time share one instance.
	 */
	public static synchronized Tracker getInstance() {
		if (instance == null) {
			instance = new Tracker();
		}
		return instance;
	}

	public final void track(String event) {
		ConnectionManager connection = MessengerApp.getInstance().getMessenger();
		// Without a connection the event is dropped, not queued.
		if (connection != null) {
			Hashtable h = new Hashtable();
			h.put("cmd", "track");
			h.put("event", event);
			connection.send(h);
		}
	}
}
