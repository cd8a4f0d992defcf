package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

import stub.gateway.Peer;
import unnamed.Account;
import unnamed.Buddy;
import unnamed.Event;
import unnamed.Storage;

/** The last chats per account, kept to their limit, saved at exit and shown again after a restart. */
public class RecentChatsTest {

	/** A new RecentChats, as the next start of the app has. */
	static RecentChats restart() throws Exception {
		// Clears the static singleton so that getInstance builds a new one, as a fresh start
		// would.
		Field f = RecentChats.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		return RecentChats.getInstance();
	}

	private static String names(RecentChats recent) {
		StringBuffer sb = new StringBuffer();
		Vector items = recent.getChatList().getAllItems();
		for (int i = 0; i < items.size(); i++) {
			sb.append(((Buddy) items.elementAt(i)).getName()).append(' ');
		}
		// The trailing space is trimmed, and an empty list gives "".
		return sb.toString().trim();
	}

	/** The peer asks to be a contact, is accepted, and writes: a chat is open. */
	static void chatFrom(Peer peer, String me) throws Exception {
		peer.send("add_buddy", "buddy", me);
		ContactsTest.waitForRequest();
		Phone.post(Event.ALERT_YES, null);
		peer.send("msg", "to", me, "msg", "hi");
		Phone.waitFor("the peer's chat", 10000, new Phone.Check() {
			public boolean ok() {
				return Phone.screens().getPendingEntries().size() > 0;
			}
		});
	}

	@Test
	public void aChatIsARecentChatAfterARestart() throws Exception {
		Phone.startGateway();
		Peer bob = new Peer(Phone.port, "MSN", "bob@x", "pw");
		Phone.start();
		Phone.signIn(0, "me@x", "pw");
		chatFrom(bob, "me@x");

		// six older chats: the list keeps the five newest, newest first
		Account me = (Account) Phone.app().getSessions().elementAt(0);
		// Times 1001..1006 are older than bob's chat. Of the six, only f6..f2 are kept, newest
		// first.
		RecentChats recent = RecentChats.getInstance();
		for (int i = 1; i <= 6; i++) {
			recent.updateTime(new Buddy(me, "f" + i + "@x"), 1000 + i);
		}
		recent.refresh();
		assertEquals("f6@x f5@x f4@x f3@x f2@x", names(recent));

		// exit: the open chat with bob goes into the recent chats, the five newest are written away
		Phone.post(Event.QUIT, null);
		// Confirms the quit.
		Phone.post(Event.ALERT_YES, null);
		String saved = new String(Storage.read("recentchats"));
		// The split count less one is the number of "<contact " entries: five, namely bob, f6, f5,
		// f4 and f3. f2 drops out.
		assertEquals(5, saved.split("<contact ").length - 1);

		// the next start reads them back, and the roster entries bring them into the list
		recent = restart();
		// f2 was not saved, so its roster entry does not bring it back, while bob and f3 are
		// listed.
		recent.load(Phone.app().getAccount());
		recent.updateChat(new Buddy(me, "f2@x"));
		recent.updateChat(new Buddy(me, "bob@x"));
		recent.updateChat(new Buddy(me, "f3@x"));
		assertEquals("bob@x f3@x", names(recent));

		// the roster may bring the newer chat first: the older one is listed too
		recent = restart();
		// The saved times set the order, not the order the roster entries arrive in, so bob stays
		// first.
		recent.load(Phone.app().getAccount());
		recent.updateChat(new Buddy(me, "bob@x"));
		recent.updateChat(new Buddy(me, "f3@x"));
		assertEquals("bob@x f3@x", names(recent));
	}
}
