package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import stub.gateway.Peer;
import unnamed.ActionItem;
import unnamed.Buddy;
import unnamed.CheckBoxItem;
import unnamed.Event;
import unnamed.Form;
import unnamed.ListSetting;
import unnamed.ScreenId;

/** A returning user: started again over the record stores a first use left, the saved session leads to the sign-in screen and signs in again. */
public class ReturningUserTest {

	/** The first use, in a JVM of its own (one MIDlet a JVM): sign in, settings, a chat with bob, quit. */
	public static void main(String[] args) throws Exception {
		Phone.port = Integer.parseInt(args[0]);
		Phone.http = Integer.parseInt(args[1]);
		// File-backed record stores, so the parent's later start over the same user.home finds
		// them.
		Phone.rms = "file";
		// bob signs in straight on the gateway port so carol has someone to chat with.
		Peer bob = new Peer(Phone.port, "MSN", "bob@x", "pw");
		Phone.start(Phone.port);
		Phone.signIn(0, "carol@x", "pw12");
		RecentChatsTest.chatFrom(bob, "carol@x");
		Phone.post(Event.SETTINGS, null);
		Form form = Phone.screens().findPanel("settings_general_main");
		((CheckBoxItem) form.findItem("hideoffline")).setChecked(true);
		((ListSetting) form.findItem("sortby")).setSelectedIndex(1);
		((ListSetting) form.findItem("customColor")).setSelectedIndex(1);
		Phone.post(Event.SETTINGS_OK, null);
		Phone.post(Event.QUIT, null);
		// -6 answers the exit question that QUIT brings up.
		Phone.key(-6);
		Phone.waitFor("the exit", 20000, new Phone.Check() {
			public boolean ok() {
				return Phone.app().isReady();
			}
		});
		Thread.sleep(1000);
		// The parent test asserts this exit code.
		System.exit(0);
	}

	@Test
	public void savedSessionSignsInAgain() throws Exception {
		Phone.startGateway();
		File home = File.createTempFile("home", "");
		home.delete();
		home.mkdirs();
		// The first use runs in a child JVM with its own user.home. The class path comes from
		// surefire under Maven, else from this JVM, and the child's output joins this one's.
		Process first = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home, "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), ReturningUserTest.class.getName(), "" + Phone.port,
				"" + Phone.http).inheritIO().start();
		assertEquals(0, first.waitFor());

		// The next start, over the same record stores.
		System.setProperty("user.home", home.getPath());
		Phone.rms = "file";
		Phone.start(Phone.port);
		Phone.waitForScreen(ScreenId.MENU);
		// A non-empty display name on the menu shows the saved session was loaded.
		assertTrue(((ActionItem) Hands.item("displayname")).getText().length() > 0);
		UserSettings settings = Phone.app().getSettings();
		assertEquals(true, settings.isHideOffline());
		assertEquals(1, settings.getContactSort());
		assertEquals(1, settings.getCustomColor());

		// Sign in: the contact list, with bob's chat among the recent chats.
		Thread.sleep(1000);
		// -5 on the menu signs in with the saved session.
		Phone.key(-5);
		Phone.waitForScreen(ScreenId.CONTACTS);
		Phone.waitFor("bob in the recent chats", 10000, new Phone.Check() {
			public boolean ok() {
				return ((Buddy) RecentChats.getInstance().getChatList().getAllItems().firstElement()).getName().equals("bob@x");
			}
		});

		// Signed out, Options > Switch user leads to the network list for another user.
		Phone.post(Event.SIGN_OUT, null);
		Phone.waitForScreen(ScreenId.MENU);
		// -6 opens Options, -2 steps down to Switch user, -5 picks it.
		Phone.key(-6);
		Phone.key(-2);
		Phone.key(-5);
		Phone.waitForScreen(ScreenId.PROVIDER_SETUP);
	}
}
