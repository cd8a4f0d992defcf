/*
 * Three peers are made friends, and the user signs in and opens bob's chat. The invite form then
 * sends a conference invitation, and both invited peers must see the same room id in command 17.
 * Bob joins and carol declines, then the test covers a room message, the participants view and bob
 * leaving. Finally dave's invitation is accepted, and the room id from his command 10 names the
 * new chat.
 */
package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import org.junit.Test;

import stub.gateway.Peer;
import unnamed.Buddy;
import unnamed.CheckBoxItem;
import unnamed.Event;
import unnamed.Form;
import unnamed.ScrollItem;

/** Group chat: start a conference, invite, members join and leave, participants, answer invitations. */
public class GroupChatTest {

	@Test
	public void conference() throws Exception {
		Peer[] p = Chats.friends(new String[] { "bob@x", "carol@x", "dave@x" });
		Peer bob = p[0], carol = p[1], dave = p[2];
		Chats.signIn(0);
		Chats.open(Chats.buddy("bob@x"));

		// Invite: bob is ticked already; unticked, no Invite key; bob and carol ticked, Invite sends
		Phone.post(Event.START_CONFERENCE, null);
		Form invite = Phone.screens().findContactsPanel("invite_buddy");
		CheckBoxItem bobBox = null, carolBox = null;
		// Every item of the invite form is expected to be a check box whose data is a Buddy, and
		// the boxes are found by login.
		for (Enumeration en = invite.getItems().elements(); en.hasMoreElements();) {
			CheckBoxItem c = (CheckBoxItem) en.nextElement();
			String name = ((Buddy) c.getData()).getName();
			if (name.equals("bob@x")) {
				bobBox = c;
			} else if (name.equals("carol@x")) {
				carolBox = c;
			}
		}
		Phone.screens().setFocus(bobBox);
		// Bob's box starts ticked, so fire unticks it. Soft key -6 then has nothing to invite, and
		// the form stays shown.
		Phone.key(-5);
		assertFalse(bobBox.isChecked());
		Phone.key(-6);
		assertTrue(Phone.screens().isContactsPanelShown("invite_buddy"));
		// The focus is still on bob's box, so this fire ticks it again before carol is ticked.
		Phone.key(-5);
		Phone.screens().setFocus(carolBox);
		Phone.key(-5);
		Phone.key(-6);
		String room = bob.expect("17", "user", "alice@x").get("room");
		assertEquals(room, carol.expect("17", "user", "alice@x").get("room"));

		bob.send("join", "room", room);
		carol.send("decline", "room", room);
		// Carol declined, so only bob's join is reported in the room.
		Chats.waitLast(room, Resources.getInstance().translate("%TXT_JOINEDROOM%"));
		ChatSession s = (ChatSession) Chats.chat(room).getData();
		assertTrue(s.getParticipants().contains("bob@x"));

		// switch to the room's tab; a line there goes to its members only
		while (Chats.current() != Chats.chat(room)) {
			Phone.key(-4);
		}
		Chats.type("all here?");
		Phone.key(-5);
		assertEquals(room, bob.expect("3", "msg", "all here?").get("room"));
		bob.send("msg", "room", room, "msg", "yes");
		Chats.waitLast(room, "yes");

		Phone.post(Event.VIEW_PARTICIPANTS, null);
		assertTrue(((ScrollItem) Chats.current().getItems().firstElement()).getText().indexOf("bob@x") > 0);
		Phone.post(Event.PARTICIPANTS_BACK, null);

		bob.send("close", "room", room);
		Chats.waitLast(room, Resources.getInstance().translate("%TXT_LEFTROOM%"));
		// The session object read earlier is updated in place when bob closes the room.
		assertTrue(!s.getParticipants().contains("bob@x"));

		// dave's invitation: Yes joins his room
		dave.send("invite", "to", "alice@x");
		Phone.waitFor("the invitation", 10000, new Phone.Check() {
			public boolean ok() {
				return "invitation".equals(Phone.screens().getAlertQueue().getCurrentId());
			}
		});
		Phone.post(Event.ALERT_YES, null);
		// The room id is taken from the reply dave receives, and the chat with that id must list
		// him.
		String room2 = dave.expect("10", "user", "alice@x").get("room");
		assertTrue(((ChatSession) Chats.chat(room2).getData()).getParticipants().contains("dave@x"));
	}
}
