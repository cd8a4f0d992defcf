package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stub.gateway.Peer;
import unnamed.Event;
import unnamed.LinkItem;

/** The rules chats rest on: own echoes and strangers dropped, room lines kept apart, leaving a room. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatRulesTest {

	static Peer bob;

	@BeforeClass
	public static void signIn() throws Exception {
		bob = Chats.friends(new String[] { "bob@x" })[0];
		Chats.signIn(0);
	}

	@Test
	public void a_ownEchoAndStrangersDropped() throws Exception {
		Hashtable h = new Hashtable();
		h.put("from", "ALICE@x");
		h.put("msg", "echo");
		h.put("time", "1");
		Phone.app().getStore().handleServerCommand(3, "alice@x", "MSN", h);
		Phone.app().getStore().handleServerCommand(18, "alice@x", "MSN", h);
		assertNull(Chats.chat("ALICE@x"));

		Peer eve = new Peer(Phone.port, "MSN", "eve@x", "pw");
		eve.send("msg", "to", "alice@x", "msg", "buy now");
		bob.send("msg", "to", "alice@x", "msg", "after eve");
		Chats.waitLast("bob@x", "after eve");
		Thread.sleep(500);
		assertNull(Chats.chat("eve@x"));
		Phone.app().getSettings().setBlockSpimMsgs(false);
		eve.send("msg", "to", "alice@x", "msg", "hello stranger");
		Chats.waitLast("eve@x", "hello stranger");
	}

	@Test
	public void b_roomLinesStayInTheRoom() throws Exception {
		Chats.open(Chats.buddy("bob@x"));
		bob.send("invite", "to", "alice@x");
		Phone.waitFor("the invitation", 10000, new Phone.Check() {
			public boolean ok() {
				return "invitation".equals(Phone.screens().getAlertQueue().a());
			}
		});
		Phone.post(Event.g, null);
		String room = bob.expect("10", "user", "alice@x").get("room");
		bob.send("msg", "room", room, "msg", "in the room");
		Chats.waitLast(room, "in the room");
		assertFalse("in the room".equals(((LinkItem) Chats.chat("bob@x").getItems().lastElement()).getText()));

		// closing the room's tab leaves the room
		while (Chats.current() != Chats.chat(room)) {
			Phone.key(-4);
		}
		Phone.post(Event.CLOSE_CHAT, null);
		assertEquals("left", bob.expect("10", "user", "alice@x").get("action"));
		assertNull(Chats.chat(room));
		assertNotNull(Chats.chat("bob@x"));
	}
}
