/*
 * A throwaway Peer for alice makes her and bob contacts, and the app then signs in as alice. Bob's
 * status and message must reach his Buddy, and the status, custom message and nickname set in
 * settings must reach bob.
 */
package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.gateway.Peer;
import unnamed.Account;
import unnamed.Buddy;
import unnamed.Event;

/** Own status, status message and nickname go out; a contact's presence and status message come in. */
public class PresenceTest {

	@Test
	public void presenceBothWays() throws Exception {
		Phone.startGateway();
		// This Peer is used only to add bob, and it closes before the app connects under the same
		// account.
		Peer before = new Peer(Phone.port, "MSN", "alice@x", "pw12");
		final Peer bob = new Peer(Phone.port, "MSN", "bob@x", "bpw1");
		before.send("add_buddy", "buddy", "bob@x");
		bob.send("add_buddy", "buddy", "alice@x");
		bob.expect("2", "action", "update");
		before.close();
		Phone.start();
		Phone.signIn(0, "alice@x", "pw12");
		final Account msn = (Account) Phone.app().getSessions().elementAt(0);
		Phone.waitFor("bob in the roster", 10000, new Phone.Check() {
			public boolean ok() {
				return Phone.app().getCommandQueue().findEntry("bob@x", msn) != null;
			}
		});
		final Buddy buddy = Phone.app().getCommandQueue().findEntry("bob@x", msn);
		Phone.waitFor("bob online", 5000, new Phone.Check() {
			public boolean ok() {
				return buddy.getPresence() == PresenceState.ONLINE;
			}
		});

		bob.send("status", "status", "away", "msg", "at lunch");
		Phone.waitFor("bob away, at lunch", 5000, new Phone.Check() {
			public boolean ok() {
				return buddy.getPresence() == PresenceState.AWAY && "at lunch".equals(buddy.getStatusMessage());
			}
		});

		Phone.post(Event.SETTINGS, null);
		Phone.screens().setFocus(Hands.item("hideoffline"));
		// Key -4 on the hideoffline item switches panels, and the assert checks that
		// settings_ea_main is the one now shown.
		Phone.key(-4);
		assertTrue(Phone.screens().isSettingsPanelShown("settings_ea_main"));
		Phone.screens().setFocus(Hands.item("status"));
		// Two presses change the status choice, and the expectation below shows that they land on
		// busy.
		Phone.key(-4);
		Phone.key(-4);
		Hands.type("custom", "in a meeting");
		Hands.type("nick", "Ali");
		// Key -6 applies the settings, and then each change must reach bob.
		Phone.key(-6);
		assertEquals("alice@x", bob.expect("2", "status", "busy").get("user"));
		bob.expect("16", "msg", "in a meeting");
		bob.expect("2", "screen", "Ali");
	}
}
