package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.gateway.Peer;
import unnamed.Buddy;
import unnamed.CheckBoxItem;
import unnamed.Event;
import unnamed.Form;
import unnamed.LifestreamEntry;
import unnamed.LifestreamItem;
import unnamed.ScreenId;

/** A friend's post in the feed, its details, a comment and a like, and a status of one's own. */
public class LifestreamTest {

	/**
	 * Waits until bob's entry holds this property value, then looks the entry up again, so the
	 * caller gets the one that holds the value and not one captured earlier.
	 */
	static LifestreamEntry entryOf(final Buddy b, final String key, final String value) throws Exception {
		Phone.waitFor("entry " + key + "=" + value, 10000, new Phone.Check() {
			public boolean ok() {
				LifestreamEntry e = Phone.app().getMediaHandler().findEntry(b);
				return e != null && value.equals(e.getProperty(key));
			}
		});
		return Phone.app().getMediaHandler().findEntry(b);
	}

	@Test
	public void feedDetailsCommentLikeAndOwnPost() throws Exception {
		Phone.start();
		Peer alice = new Peer(Phone.port, "FACEBOOK", "alice@x", "pw");
		Peer bob = new Peer(Phone.port, "FACEBOOK", "bob@x", "pw");
		alice.send("add_buddy", "buddy", "bob@x");
		// The add request has to reach bob before he accepts it.
		bob.expect("2", "action", "new");
		bob.send("auth", "buddy", "alice@x", "accept", "1");
		alice.expect("2", "user", "bob@x");
		alice.close();
		bob.send("lifestream", "on", "1");

		Chats.signIn(5);
		Buddy b = Chats.buddy("bob@x");

		// the feed is switched on in the lifestream settings
		Phone.screens().loadSettings();
		// The checkbox is cast by position, so it must stay item 0 of settings_lifestreams_main.
		Form ls = Phone.screens().findPanel("settings_lifestreams_main");
		((CheckBoxItem) ls.getItems().elementAt(0)).setChecked(true);
		Phone.post(Event.SETTINGS_OK, null);
		bob.send("ls_post", "msg", "hello feed");
		final LifestreamEntry e0 = entryOf(b, "message", "hello feed");
		Phone.waitFor("the post in the feed", 10000, new Phone.Check() {
			public boolean ok() {
				java.util.Vector v = Phone.screens().findContactsPanel("lifestream_main").getItems();
				for (int i = 0; i < v.size(); i++) {
					// Compared by identity: the row must wrap the very entry that entryOf
					// returned.
					if (v.elementAt(i) instanceof LifestreamItem && ((LifestreamItem) v.elementAt(i)).getEntry() == e0) {
						return true;
					}
				}
				return false;
			}
		});
		// Reassigned below, because each later entryOf returns the entry as it then stands.
		LifestreamEntry e = e0;

		Phone.post(Event.VIEW_LIFESTREAM_DETAILS, e);
		assertTrue(Phone.screens().isLifestreamPanelShown("lifestream_details"));

		// a comment through the reply form, then a like: bob's post comes back with both
		press("lifestream_details", "add_comment_button");
		Phone.waitForScreen(ScreenId.COMPOSE);
		Chats.compose("sendCommand", "nice");
		e = entryOf(b, "comments_count", "1");
		assertEquals("nice", e.getProperty("comments.comment[0].body"));
		press("lifestream_details", "like_button");
		e = entryOf(b, "likes_count", "1");
		assertTrue(e.isLikedByMe());

		// back in the feed, my own status goes out as a post bob sees
		Phone.post(Event.LIFESTREAM_DETAILS_BACK, null);
		press("lifestream_main", "post_lifestream_button");
		Phone.waitForScreen(ScreenId.COMPOSE);
		Chats.compose("sendCommand", "my news");
		// The result must be above 0, not just 0 or more, so the message element cannot start the
		// content.
		assertTrue(bob.expect("27", "from", "alice@x").get("content").indexOf("<message>my news</message>") > 0);
	}

	/** Focuses the item of the lifestream panel and presses fire. */
	static void press(final String panel, final String item) throws Exception {
		Phone.waitFor(item, 10000, new Phone.Check() {
			public boolean ok() {
				return Phone.screens().isLifestreamPanelShown(panel) && Phone.screens().findContactsPanel(panel).findItem(item) != null;
			}
		});
		Phone.screens().setFocus(Phone.screens().findContactsPanel(panel).findItem(item));
		// fire on the canvas; it may switch to the text box between press and release
		javax.microedition.lcdui.Canvas canvas = Phone.canvas();
		// The canvas is fetched once, so the release goes to the same canvas as the press even if
		// the press changes what is shown.
		for (String m : new String[] { "keyPressed", "keyReleased" }) {
			// keyPressed and keyReleased are protected in Canvas, hence the reflection and
			// setAccessible.
			java.lang.reflect.Method k = javax.microedition.lcdui.Canvas.class.getDeclaredMethod(m, new Class[] { int.class });
			k.setAccessible(true);
			k.invoke(canvas, new Object[] { new Integer(-5) });
		}
		// The same short pause Phone.key makes after the release.
		Thread.sleep(100);
	}
}
