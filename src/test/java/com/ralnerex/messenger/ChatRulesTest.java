/*
 * Drives the signed-in app against gateway Peers to check chat routing: that the app drops its own
 * echoes and strangers' messages, keeps group-room lines out of one-to-one chats, leaves a room
 * when its tab closes, and opens a chat on the chosen account. The tests run in name order and
 * share one sign-in and bob, so each test sees the chats the earlier ones left open.
 */
package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stub.gateway.Peer;
import unnamed.Account;
import unnamed.Event;
import unnamed.Form;
import unnamed.LinkItem;
import unnamed.TextItem;

/** The rules chats rest on: own echoes and strangers dropped, room lines kept apart, leaving a room. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatRulesTest {

	/**
	 * Shared by every test. Chats.friends makes bob a mutual friend of alice before the app signs
	 * in.
	 */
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
		// Both commands claim to come from alice's own address in different case. No chat under
		// that name means both are dropped.
		Phone.app().getStore().handleServerCommand(3, "alice@x", "MSN", h);
		Phone.app().getStore().handleServerCommand(18, "alice@x", "MSN", h);
		assertNull(Chats.chat("ALICE@x"));

		Peer eve = new Peer(Phone.port, "MSN", "eve@x", "pw");
		eve.send("msg", "to", "alice@x", "msg", "buy now");
		// Bob's line, sent after eve's, serves as a marker. Once it is shown, eve's earlier
		// message has had its chance, and the extra sleep covers any lag.
		bob.send("msg", "to", "alice@x", "msg", "after eve");
		Chats.waitLast("bob@x", "after eve");
		Thread.sleep(500);
		assertNull(Chats.chat("eve@x"));
		// With spim blocking off, the same stranger's message must now open a chat.
		Phone.app().getSettings().setBlockSpimMsgs(false);
		eve.send("msg", "to", "alice@x", "msg", "hello stranger");
		Chats.waitLast("eve@x", "hello stranger");
	}

	@Test
	public void b_roomLinesStayInTheRoom() throws Exception {
		// Bob's chat is opened first so the check below can show that the room line did not land
		// in it.
		Chats.open(Chats.buddy("bob@x"));
		bob.send("invite", "to", "alice@x");
		Phone.waitFor("the invitation", 10000, new Phone.Check() {
			public boolean ok() {
				return "invitation".equals(Phone.screens().getAlertQueue().getCurrentId());
			}
		});
		Phone.post(Event.ALERT_YES, null);
		// Accepting the invitation makes the app join, and bob sees a command 10 whose room
		// attribute names the chat to use.
		String room = bob.expect("10", "user", "alice@x").get("room");
		bob.send("msg", "room", room, "msg", "in the room");
		Chats.waitLast(room, "in the room");
		assertFalse("in the room".equals(((LinkItem) Chats.chat("bob@x").getItems().lastElement()).getText()));

		// closing the room's tab leaves the room
		while (Chats.current() != Chats.chat(room)) {
			// Key -4 steps through the tabs until the room's chat is in front, so CLOSE_CHAT acts
			// on it and not on bob's chat.
			Phone.key(-4);
		}
		Phone.post(Event.CLOSE_CHAT, null);
		assertEquals("left", bob.expect("10", "user", "alice@x").get("action"));
		assertNull(Chats.chat(room));
		assertNotNull(Chats.chat("bob@x"));
	}

	@Test
	public void c_contactOnTwoAccountsChatsOnThePickedOne() throws Exception {
		// A second account gets bob as a friend and then logs out, so the app can sign in as it
		// with bob already on its list.
		Peer al2 = new Peer(Phone.port, "MSN", "al2@x", "pw");
		al2.send("add_buddy", "buddy", "bob@x");
		bob.expect("2", "action", "new");
		bob.send("auth", "buddy", "al2@x", "accept", "1");
		al2.expect("2", "user", "bob@x");
		al2.send("logout");
		al2.close();
		Form form = Phone.screens().findPanel("addaccount_ea");
		((TextItem) form.findItem("username")).setText("al2@x");
		((TextItem) form.findItem("password")).setText("pw");
		Phone.post(Event.ADD_ACCOUNT_SIGN_IN, null);
		Phone.waitFor("bob on al2@x", 10000, new Phone.Check() {
			public boolean ok() {
				return Phone.app().getCommandQueue().findEntry("bob@x", Phone.app().findSession("al2@x", Network.MSN)) != null;
			}
		});
		Account al2Account = Phone.app().findSession("al2@x", Network.MSN);

		// bob's chat on alice@x is open; picking bob under al2@x opens a chat of al2@x
		Chats.open(Chats.buddy("bob@x"));
		Chats.open(Phone.app().getCommandQueue().findEntry("bob@x", al2Account));
		assertSame(al2Account, ((ChatSession) Chats.current().getData()).getAccount());
	}
}
