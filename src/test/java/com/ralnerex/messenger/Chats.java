package com.ralnerex.messenger;

import java.util.Vector;

import stub.gateway.Peer;
import unnamed.Buddy;
import unnamed.ComposeBox;
import unnamed.Conversation;
import unnamed.Event;
import unnamed.LinkItem;

/** Test helper for the chat tests: alice@x on MSN with friends who are Peers, and the app signed in as alice. */
final class Chats {

	/**
	 * Set by signIn; buddy and chat read it, so signIn must come first.
	 */
	static unnamed.Account acc;

	/** Makes alice's account with these friends (both ways authorised) and signs them in; alice stays offline. */
	static Peer[] friends(String[] names) throws Exception {
		Phone.start();
		Peer alice = new Peer(Phone.port, "MSN", "alice@x", "pw");
		Peer[] peers = new Peer[names.length];
		for (int i = 0; i < names.length; i++) {
			peers[i] = new Peer(Phone.port, "MSN", names[i], "pw");
			alice.send("add_buddy", "buddy", names[i]);
			// Each friend sees alice's request (2, "new") and accepts before alice is told (2 with
			// the friend).
			peers[i].expect("2", "action", "new");
			peers[i].send("auth", "buddy", "alice@x", "accept", "1");
			alice.expect("2", "user", names[i]);
		}
		// alice logs out so the app can sign in as her; the pause lets the logout reach the server
		// before the socket closes.
		alice.send("logout");
		Thread.sleep(300);
		alice.close();
		return peers;
	}

	/** The first-use path by keys on the network this many rows down, as alice@x; waits for her account. */
	static void signIn(int downs) throws Exception {
		Phone.signIn(downs, "alice@x", "pw");
		Phone.waitFor("the account", 10000, new Phone.Check() {
			public boolean ok() {
				return Phone.app().getSessions().size() > 0;
			}
		});
		// The first session is taken as alice's, which holds while she is the only account.
		acc = (unnamed.Account) Phone.app().getSessions().elementAt(0);
	}

	static Buddy buddy(final String name) throws Exception {
		Phone.waitFor(name, 10000, new Phone.Check() {
			public boolean ok() {
				return Phone.app().getCommandQueue().findEntry(name, acc) != null;
			}
		});
		return Phone.app().getCommandQueue().findEntry(name, acc);
	}

	/** What the contact list posts when fire is pressed on a buddy. */
	static void open(Buddy b) throws Exception {
		// Event type 32 carries the buddy as data; the pause gives the chat time to open.
		Phone.app().getDisplayManager().handleEvent(new Event(Phone.screens().getContactsPanel(), 32, b));
		Thread.sleep(200);
	}

	static Conversation current() {
		return Phone.screens().getRootContainer().getCurrentItem();
	}

	static Conversation chat(String name) {
		return Phone.screens().findConversation(acc, name);
	}

	/** Types the text into the focused chat's input line, key by key. */
	static void type(String text) throws Exception {
		for (int i = 0; i < text.length(); i++) {
			// Each character goes in as a key code.
			Phone.key(text.charAt(i));
		}
	}

	/** Waits until the chat's last line reads the text. */
	static void waitLast(final String name, final String text) throws Exception {
		Phone.waitFor(text + " in " + name, 10000, new Phone.Check() {
			public boolean ok() {
				Vector v = chat(name).getItems();
				// The check wants the text contained in the last line, not equal to it.
				return ((LinkItem) v.lastElement()).getText().indexOf(text) >= 0;
			}
		});
		Thread.sleep(300); // the handler goes on after the line is shown (unread and typing marks)
	}

	/** Presses the compose box's command with this field name ("sendCommand", "backCommand", ...). */
	static void compose(String command, String text) throws Exception {
		ComposeBox box = Phone.screens().getComposeBox();
		box.setString(text);
		// Command fields are private and looked up by name, so a rename fails only at run time.
		java.lang.reflect.Field f = ComposeBox.class.getDeclaredField(command);
		f.setAccessible(true);
		box.commandAction((javax.microedition.lcdui.Command) f.get(box), box);
		Thread.sleep(200);
	}
}
