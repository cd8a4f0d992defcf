package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.gateway.Peer;
import unnamed.Account;
import unnamed.AvatarItem;
import unnamed.Buddy;
import unnamed.ChatGroup;
import unnamed.CheckBoxItem;
import unnamed.ContactsPanel;
import unnamed.Event;
import unnamed.Form;
import unnamed.ListSetting;
import unnamed.TextItem;

/** Contacts added and authorised both ways, shown, regrouped, profiled, blocked and deleted, with two people. */
public class ContactsTest {

	/**
	 * My account is the first session; find returns null until the login is in my list.
	 */
	static Buddy find(String login) {
		Account me = (Account) Phone.app().getSessions().elementAt(0);
		return Phone.app().getCommandQueue().findEntry(login, me);
	}

	/** The contact list's rows, read by moving the selection from the first row to the last. */
	static String rows() throws Exception {
		ContactsPanel panel = Phone.screens().getContactsPanel();
		// Key -1 moves the selection up; the 30-press limit keeps this from looping forever on a
		// panel that never reports its first row.
		for (int i = 0; i < 30 && !(panel.isFocused() && panel.isAtFirst()); i++) {
			Phone.key(-1);
		}
		StringBuffer sb = new StringBuffer();
		while (true) {
			Object row = panel.getSelectedEntry();
			if (row instanceof Buddy) {
				sb.append(((Buddy) row).getName()).append(' ');
			} else if (row instanceof ChatGroup) {
				sb.append('[').append(row).append("] ");
			}
			if (panel.isAtLast()) {
				return sb.toString().trim();
			}
			// Key -2 moves the selection one row down.
			Phone.key(-2);
		}
	}

	static void waitForRequest() throws Exception {
		Phone.waitFor("the request", 10000, new Phone.Check() {
			public boolean ok() {
				// "new" is the alert id an incoming contact request shows under.
				return "new".equals(Phone.screens().getAlertQueue().getCurrentId());
			}
		});
	}

	@Test
	public void addAuthoriseListProfileBlockDelete() throws Exception {
		Phone.startGateway();
		Peer bob = new Peer(Phone.port, "MSN", "bob@x", "pw");
		Phone.start();
		Phone.signIn(0, "me@x", "pw");
		Peer carol = new Peer(Phone.port, "MSN", "carol@x", "pw");

		// I add bob; bob is asked and accepts; bob shows online in my list.
		Phone.post(Event.ADD_BUDDY, null);
		((TextItem) Phone.screens().findContactsPanel("add_buddy").findItem("username")).setText("bob@x");
		Phone.post(Event.ADD_BUDDY_SUBMIT, null);
		// bob only answers once the request has reached him with action "new".
		bob.expect("2", "action", "new");
		bob.send("auth", "buddy", "me@x", "accept", "true");
		Phone.waitFor("bob online", 10000, new Phone.Check() {
			public boolean ok() {
				return find("bob@x") != null && find("bob@x").getPresence() == PresenceState.ONLINE;
			}
		});

		// carol asks me; I say yes; carol is in my list and sees me.
		carol.send("add_buddy", "buddy", "me@x");
		waitForRequest();
		Phone.post(Event.ALERT_YES, null);
		carol.expect("2", "user", "me@x");
		Phone.waitFor("carol", 10000, new Phone.Check() {
			public boolean ok() {
				return find("carol@x") != null;
			}
		});

		// carol signs out: by status both show; by group with offline hidden only bob; left collapses the group
		carol.send("signout");
		Phone.waitFor("carol offline", 10000, new Phone.Check() {
			public boolean ok() {
				return find("carol@x").getPresence() == PresenceState.OFFLINE;
			}
		});
		// endsWith, because rows above the groups vary; the default order here is by status, so
		// carol still shows while offline.
		assertTrue(rows().endsWith("[Online] bob@x [Offline] carol@x"));
		Phone.post(Event.SETTINGS, null);
		Form general = Phone.screens().findPanel("settings_general_main");
		((ListSetting) general.findItem("sortby")).setSelectedIndex(1);
		((CheckBoxItem) general.findItem("hideoffline")).setChecked(true);
		// Index 1 of sortby groups by contact group, and with offline hidden carol drops out,
		// leaving bob under the %TXT_OCON% group.
		Phone.post(Event.SETTINGS_OK, null);
		String other = "[" + Resources.getInstance().translate("%TXT_OCON%") + "]";
		assertTrue(rows().endsWith(other + " bob@x"));
		// Up once onto the group row, then left collapses it, leaving only its title.
		Phone.key(-1);
		Phone.key(-3);
		assertTrue(rows().endsWith(other));

		// bob sets a picture; his profile shows it.
		byte[] png = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/resources/splash_logo.png"));
		bob.send("set_dp", "data", java.util.Base64.getEncoder().encodeToString(png));
		Phone.waitFor("bob's picture", 10000, new Phone.Check() {
			public boolean ok() {
				return find("bob@x").getPictureUrl() != null;
			}
		});
		Phone.post(Event.VIEW_PROFILE, find("bob@x"));
		final AvatarItem picture = (AvatarItem) Phone.screens().findContactsPanel("profile").findItem("picture");
		assertEquals(find("bob@x").getPictureUrl(), picture.getUrl());
		Phone.waitFor("the picture loaded", 10000, new Phone.Check() {
			public boolean ok() throws Exception {
				// The private image field is only set once the picture has loaded; the repaint
				// lets the item load it.
				java.lang.reflect.Field f = AvatarItem.class.getDeclaredField("image");
				f.setAccessible(true);
				Phone.canvas().repaint();
				return f.get(picture) != null;
			}
		});
		Phone.post(Event.PROFILE_BACK, null);

		// I block bob: he sees me offline; unblock: online again.
		Phone.post(Event.TOGGLE_BLOCK, find("bob@x"));
		// Blocking sends bob an offline status for me; unblocking below sends online again.
		bob.expect("2", "status", "offline");
		assertTrue(find("bob@x").isBlocked());
		Phone.post(Event.TOGGLE_BLOCK, find("bob@x"));
		bob.expect("2", "status", "online");
		assertFalse(find("bob@x").isBlocked());

		// I delete carol after the question.
		Phone.post(Event.DELETE_CONTACT, find("carol@x"));
		// Deleting asks first; only ALERT_YES removes carol.
		Phone.post(Event.ALERT_YES, null);
		Phone.waitFor("carol gone", 10000, new Phone.Check() {
			public boolean ok() {
				return find("carol@x") == null;
			}
		});
	}
}
