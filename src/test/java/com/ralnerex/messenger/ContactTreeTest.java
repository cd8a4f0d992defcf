/*
 * Checks how a contact tree built from four buddies on two accounts is grouped and ordered by each
 * sorter, what hide-offline and a collapsed group leave out, how the two name formatters pick a
 * name, and when two buddies are equal. Each test builds a fresh tree with the sorter attached
 * before the buddies are added. The rows helper flattens the visible rows into one string, and the
 * assertions compare that string against the expected row order.
 */
package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Account;
import unnamed.Branch;
import unnamed.Buddy;
import unnamed.ChatGroup;
import unnamed.ContactEntry;
import unnamed.DisplayNameFormatter;
import unnamed.LoginNameFormatter;
import unnamed.NameFormatter;
import unnamed.NameSorter;
import unnamed.NetworkSorter;
import unnamed.StatusSorter;

/** Contact list rules: grouping and order under each sorter, hide offline, display name vs login, buddy equality. */
public class ContactTreeTest {

	/** The texts and fonts need the phone. */
	@BeforeClass
	public static void phone() throws Exception {
		Phone.start();
	}

	/**
	 * Two accounts on different networks, so the network sorter splits the buddies into an MSN
	 * group and a Yahoo! group.
	 */
	private final Account msn = new Account(Network.MSN, "me@x");
	private final Account yahoo = new Account(Network.YAHOO, "me");

	/**
	 * The group entry uses the group name for both of its fields. A null or empty screen name is
	 * passed through as given, and the display-name formatter then falls back to the login.
	 */
	private Buddy buddy(Account account, String login, String screen, PresenceState presence, String group) {
		Buddy b = new Buddy(account, login);
		b.setScreenName(screen);
		b.setPresence(presence);
		b.setGroup(new ContactEntry(group, group));
		return b;
	}

	/** The tree grouped by the branch, filled with four buddies, all groups expanded. */
	private ChatGroup tree(Branch branch) {
		ChatGroup root = new ChatGroup(true);
		root.addBranch(branch);
		// The four presences are online, offline, away and busy, spread over two groups and two
		// accounts, so each sorter arranges them differently.
		root.addEntry(buddy(msn, "zed@x", "Anna", PresenceState.ONLINE, "Work"));
		root.addEntry(buddy(msn, "bob@x", "Zoe", PresenceState.OFFLINE, "Friends"));
		root.addEntry(buddy(yahoo, "carl", null, PresenceState.AWAY, "Friends"));
		root.addEntry(buddy(msn, "al@x", "Bea", PresenceState.BUSY, "Work"));
		return root;
	}

	/** The visible rows as text: groups in brackets, buddies by login. */
	private static String rows(ChatGroup root, boolean hideOffline) {
		StringBuffer sb = new StringBuffer();
		// Both countVisible and getItem take the same flag, so the index only walks visible rows.
		// Group headers print in brackets through their toString, and buddies print by login.
		for (int i = 0; i < root.countVisible(hideOffline); i++) {
			Object row = root.getItem(i, hideOffline);
			sb.append(row instanceof Buddy ? ((Buddy) row).getName() : "[" + row + "]").append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void groupsAndOrdersByEachSorter() {
		NameFormatter byDisplayName = new DisplayNameFormatter();
		String online = Resources.getInstance().translate("%TXT_ONLINE%");
		String offline = Resources.getInstance().translate("%TXT_OFFLINE%");
		// Example with the status sorter: Anna, Bea and carl (online, busy, away) fall under
		// Online in that display-name order, and Zoe (bob@x) falls under Offline.
		assertEquals("[" + online + "] zed@x al@x carl [" + offline + "] bob@x", rows(tree(new StatusSorter(byDisplayName)), false));
		assertEquals("[Friends] carl bob@x [Work] zed@x al@x", rows(tree(new NameSorter(byDisplayName)), false));
		assertEquals("[MSN] zed@x al@x bob@x [Yahoo!] carl", rows(tree(new NetworkSorter(byDisplayName)), false));
		// by login the order inside a group follows the login, not the display name
		assertEquals("[MSN] al@x bob@x zed@x [Yahoo!] carl", rows(tree(new NetworkSorter(new LoginNameFormatter())), false));
	}

	@Test
	public void hideOfflineLeavesOutOfflineBuddiesAndTheOfflineGroup() {
		String online = Resources.getInstance().translate("%TXT_ONLINE%");
		// With offline buddies hidden, the Offline header disappears together with its only
		// member.
		assertEquals("[" + online + "] zed@x al@x carl", rows(tree(new StatusSorter(new DisplayNameFormatter())), true));
		ChatGroup byGroup = tree(new NameSorter(new DisplayNameFormatter()));
		assertEquals("[Friends] carl [Work] zed@x al@x", rows(byGroup, true));
		// a buddy going offline moves out of view, coming back online moves in again
		Buddy carl = byGroup.findEntry("CARL", yahoo);
		carl.setPresence(PresenceState.OFFLINE);
		// Under the group sorter an emptied group keeps its header.
		assertEquals("[Friends] [Work] zed@x al@x", rows(byGroup, true));
		carl.setPresence(PresenceState.ONLINE);
		assertEquals("[Friends] carl [Work] zed@x al@x", rows(byGroup, true));
		// a collapsed group shows only its title
		((ChatGroup) byGroup.getItem(0, true)).setExpanded(false);
		assertEquals("[Friends] [Work] zed@x al@x", rows(byGroup, true));
	}

	@Test
	public void namesByDisplayNameOrLogin() {
		Buddy named = buddy(msn, "zed@x", "Anna", PresenceState.ONLINE, "Work");
		// An empty screen name makes the display formatter return the login, as the second
		// assertion expects.
		Buddy unnamed = buddy(msn, "bob@x", "", PresenceState.ONLINE, "Work");
		assertEquals("Anna", new DisplayNameFormatter().format(named));
		assertEquals("bob@x", new DisplayNameFormatter().format(unnamed));
		assertEquals("zed@x", new LoginNameFormatter().format(named));
	}

	@Test
	public void buddiesAreEqualByAccountAndLoginInAnyCase() {
		Buddy bob = new Buddy(msn, "Bob@X");
		assertTrue(bob.equals(new Buddy(msn, "bob@x")));
		assertEquals(bob.hashCode(), new Buddy(msn, "bob@x").hashCode());
		// The test expects a separately built Account with the same network and login to make the
		// buddies unequal.
		assertFalse(bob.equals(new Buddy(new Account(Network.MSN, "me@x"), "bob@x")));
		assertFalse(bob.equals(new Buddy(msn, "bob@y")));
	}
}
