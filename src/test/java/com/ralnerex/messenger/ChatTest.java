package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.gateway.Peer;
import unnamed.Buddy;
import unnamed.Conversation;
import unnamed.Event;
import unnamed.Node;
import unnamed.ScreenId;

/** One-to-one chat with two Peers: open, compose, send, receive, typing, nudge, tabs with unread marks, close. */
public class ChatTest {

	@Test
	public void chatsWithTwoFriends() throws Exception {
		Peer[] p = Chats.friends(new String[] { "bob@x", "carol@x" });
		Peer bob = p[0], carol = p[1];
		Chats.signIn(0);
		Buddy b = Chats.buddy("bob@x");
		Chats.open(b);
		assertEquals("bob@x", ((ChatSession) Chats.current().getData()).getName());

		// the middle key on the new, empty tab is "Chat": the compose box, then Send
		Phone.key(-5);
		Phone.waitForScreen(ScreenId.COMPOSE);
		// Opening the compose box sends typing on (4); sending gives the message (3), then typing
		// off.
		bob.expect("4", "mode", "on");
		Chats.compose("sendCommand", "hello bob");
		bob.expect("3", "msg", "hello bob");
		bob.expect("4", "mode", "off");

		// direct input: typing goes out with the first key, fire sends
		Chats.type("hi");
		bob.expect("4", "mode", "on");
		Phone.key(-5);
		// The message goes out from alice's address.
		assertEquals("alice@x", bob.expect("3", "msg", "hi").get("from"));

		bob.send("typing", "to", "alice@x", "mode", "on");
		Phone.waitFor("bob typing", 5000, new Phone.Check() {
			public boolean ok() throws Exception {
				return Chats.buddy("bob@x").isTyping();
			}
		});
		bob.send("msg", "to", "alice@x", "msg", "hi alice");
		Chats.waitLast("bob@x", "hi alice");
		// An incoming message clears bob's typing mark.
		assertFalse(b.isTyping());
		// bob's chat is in front, so his message does not mark it unread.
		assertFalse(Chats.chat("bob@x").isUnread());

		// a chat longer than the screen: the newest message, incoming or one's own, shows at the bottom
		for (int i = 1; i <= 15; i++) {
			bob.send("msg", "to", "alice@x", "msg", "line " + i);
		}
		Chats.waitLast("bob@x", "line 15");
		assertNewestShown(Chats.current());
		Chats.type("mine");
		Phone.key(-5);
		Chats.waitLast("bob@x", "mine");
		assertNewestShown(Chats.current());

		// a message from carol opens a second tab, marked unread, while bob's stays in front
		carol.send("msg", "to", "alice@x", "msg", "psst");
		Chats.waitLast("carol@x", "psst");
		Conversation c = Chats.chat("carol@x");
		assertTrue(c.isUnread());
		assertTrue(Chats.buddy("carol@x").isUnread());
		assertEquals("bob@x", ((ChatSession) Chats.current().getData()).getName());

		// nudges both ways
		bob.send("nudge", "to", "alice@x");
		Chats.waitLast("bob@x", Resources.getInstance().translate("%TXT_SENTNUDGE%"));
		Phone.post(Event.SEND_NUDGE, null);
		// An outgoing nudge is command 12 from alice.
		bob.expect("12", "from", "alice@x");

		// switching tabs with the arrows reads carol's chat; closing it removes the tab
		while (Chats.current() != c) {
			Phone.key(-4);
		}
		assertFalse(c.isUnread());
		assertFalse(Chats.buddy("carol@x").isUnread());
		// The count is taken before closing, so exactly one tab must go.
		int tabs = Phone.screens().getRootContainer().getConversations().size();
		Phone.post(Event.CLOSE_CHAT, null);
		assertEquals(tabs - 1, Phone.screens().getRootContainer().getConversations().size());
		assertEquals(null, Chats.chat("carol@x"));
	}

	private static void assertNewestShown(Conversation c) {
		Node last = (Node) c.getItems().lastElement();
		// The last item must lie wholly inside the chat's visible area, top and bottom.
		assertTrue(last.getScreenY() >= c.getScreenY() && last.getScreenY() + last.getHeight() <= c.getScreenY() + c.getHeight());
	}
}
