package com.ralnerex.messenger;

import java.util.Random;
import java.util.Vector;

import unnamed.Account;
import unnamed.CheckBoxItem;
import unnamed.Form;
import unnamed.Storage;

/**
 * The user's lifestream authorisation: which accounts may show their contacts' feeds, and the
 * access token sent with them. It fills the lifestream settings panel (one check box per account
 * whose network has a lifestream); saving the settings keeps the choice in the record store and
 * turns the feed of each signed-in account on or off.
 */
public final class LifestreamAccess implements SessionListener {
	private static LifestreamAccess instance;
	private final Vector authorized = new Vector();
	private String token;
	private Form panel;

	private LifestreamAccess() {
		byte[] data = Storage.read("lifestream");
		if (data != null) {
			String s = new String(data);
			int start = 0;
			// The record is the token line, then one account per line. Only lines ended by '\n'
			// are read, and save always writes that ending.
			for (int end; (end = s.indexOf('\n', start)) >= 0; start = end + 1) {
				if (token == null) {
					token = s.substring(start, end);
				} else {
					authorized.addElement(s.substring(start, end));
				}
			}
		}
		if (token == null) {
			// Masking the sign bit keeps the hex free of a minus sign. The token is stored only
			// when apply saves, so until then each start makes a new one.
			token = Long.toString(new Random().nextLong() & Long.MAX_VALUE, 16);
		}
	}

	public static synchronized LifestreamAccess getInstance() {
		if (instance == null) {
			instance = new LifestreamAccess();
		}
		return instance;
	}

	public final boolean isAuthorized(Account account) {
		// Accounts are matched by their toString, the same string that is saved in the record.
		return authorized.contains(account.toString());
	}

	/** True when the feed of this account is to be turned on as it signs in; it is then marked on. */
	public final boolean shouldConnect(Account account) {
		if (!isAuthorized(account)) {
			return false;
		}
		// Turned on only here; refusing leaves the account's feed state untouched.
		account.setLifestreamState(2);
		return true;
	}

	public final String getAccessToken() {
		return token;
	}

	/**
	 * Takes the lifestream settings panel; refresh() fills it (the menus are built while the
	 * application is still being made, before any account exists).
	 */
	public final void attach(Form panel) {
		this.panel = panel;
	}

	/** One check box per account whose network has a lifestream, ticked when it is authorised. */
	public final void refresh() {
		if (panel == null) {
			return;
		}
		MessengerApp app = MessengerApp.getInstance();
		// The panel is rebuilt from the saved choice, so ticks not yet applied are lost.
		panel.removeAll();
		Vector sessions = app.getSessions();
		for (int i = 0; i < sessions.size(); i++) {
			Account account = (Account) sessions.elementAt(i);
			if (account.getNetwork().supportsLifestream()) {
				CheckBoxItem box = new CheckBoxItem(account.toString(), Network.formatLabel(account), app.getDisplayManager());
				box.setChecked(isAuthorized(account));
				box.setData(account);
				panel.add(box);
			}
		}
		panel.relayout();
	}

	/** The account's name changed: its row shows the new label. */
	public final void updateAccount(Account account) {
		refresh();
	}

	public final void sessionAdded(Account account) {
		refresh();
	}

	public final void sessionRemoved(Account account) {
		// A removed account keeps its authorisation in the record; only its feed state is reset.
		account.setLifestreamState(0);
		refresh();
	}

	/**
	 * Applies the settings panel: the ticked accounts are authorised and saved, and a signed-in
	 * account whose choice changed has its feed turned on or off.
	 */
	public final void apply() {
		if (panel == null) {
			return;
		}
		MessengerApp app = MessengerApp.getInstance();
		Vector items = panel.getItems();
		for (int i = 0; i < items.size(); i++) {
			if (!(items.elementAt(i) instanceof CheckBoxItem)) {
				continue;
			}
			CheckBoxItem box = (CheckBoxItem) items.elementAt(i);
			Account account = (Account) box.getData();
			String id = account.toString();
			// Unchanged rows are skipped, so no server request goes out for them.
			if (box.isChecked() == authorized.contains(id)) {
				continue;
			}
			if (box.isChecked()) {
				authorized.addElement(id);
			} else {
				authorized.removeElement(id);
			}
			// An account not signed in just has its choice saved. shouldConnect turns its feed on
			// when it signs in.
			if (account.getState() == 2 && app.getMessenger() != null) {
				app.getMessenger().setLifestream(account, box.isChecked(), token);
				account.setLifestreamState(box.isChecked() ? 2 : 0);
			}
		}
		// Saved even when nothing changed.
		save();
		if (app.getMediaHandler() != null) {
			app.getMediaHandler().updatePromo();
		}
	}

	private void save() {
		// The same layout the constructor reads back: token first, every line ended by '\n'.
		StringBuffer s = new StringBuffer(token).append('\n');
		for (int i = 0; i < authorized.size(); i++) {
			s.append(authorized.elementAt(i)).append('\n');
		}
		Storage.write("lifestream", s.toString().getBytes());
	}
}
