package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.ActionItem;
import unnamed.Event;
import unnamed.ScreenId;

/** J4: the saved session leads a returning user to the sign-in screen, and Sign in signs in again. */
public class ReturningUserTest {

	@Test
	public void savedSessionSignsInAgain() throws Exception {
		Phone.start();
		Phone.signIn(1, "carol@y", "pw12");
		waitSignedIn();
		String user = Phone.app().getAccount().getUsername();

		// Switch user signs the accounts out and shows the sign-in screen.
		Phone.post(Event.SWITCH_USER, null);
		Phone.waitForScreen(ScreenId.MENU);

		// What a restart runs: load the saved settings, test them, and refresh the main screen.
		MessengerApp app = Phone.app();
		app.setAccount((Credentials) null);
		UserSettings settings = new UserSettings(app);
		settings.load();
		assertEquals(user, app.getAccount().getUsername());
		assertTrue(settings.isConnectionTested());
		assertEquals(Integer.parseInt(Resources.getInstance().getProperty("build")), settings.getBuildNr());
		Phone.screens().showScreen(ScreenId.WELCOME, true);
		((MessengerController) app.getDisplayManager()).refreshMainScreen(false, false);
		Phone.waitForScreen(ScreenId.MENU);
		assertTrue(((ActionItem) Hands.item("displayname")).getText().length() > 0);

		// Sign in from the sign-in screen.
		Phone.key(-5);
		waitSignedIn();
		Phone.waitForScreen(ScreenId.CONTACTS);
	}

	private static void waitSignedIn() throws Exception {
		Phone.waitFor("the gateway account", 15000, new Phone.Check() {
			public boolean ok() {
				return Phone.app().getAccount() != null && Phone.app().getAccount().isLoggedIn();
			}
		});
	}
}
