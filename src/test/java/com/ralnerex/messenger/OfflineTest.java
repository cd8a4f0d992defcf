/*
 * Bob's message is sent before Chats signs in, and it must arrive as the newest and unread line.
 * After bob logs out, a reply typed and sent with key -5 must reach a new Peer for bob.
 */
package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.gateway.Peer;

/** Offline messages both ways, delivered as command 18 at the next sign-in. */
public class OfflineTest {

	@Test
	public void queuedWhileOfflineDeliveredAtSignIn() throws Exception {
		Peer bob = Chats.friends(new String[] { "bob@x" })[0];
		bob.send("msg", "to", "alice@x", "msg", "while you were away");
		Chats.signIn(0);
		Chats.waitLast("bob@x", "while you were away");
		assertTrue(Chats.chat("bob@x").isUnread());

		bob.send("logout");
		Phone.waitFor("bob offline", 10000, new Phone.Check() {
			public boolean ok() throws Exception {
				return Chats.buddy("bob@x").getPresence() == PresenceState.UNSPECIFIED;
			}
		});
		Chats.open(Chats.buddy("bob@x"));
		Chats.type("see you");
		Phone.key(-5);
		Chats.waitLast("bob@x", "see you");

		// Signing in again as bob must bring the reply that was queued for him as command 18.
		bob = new Peer(Phone.port, "MSN", "bob@x", "pw");
		assertEquals("see you", bob.expect("18", "from", "alice@x").get("msg"));
	}
}
