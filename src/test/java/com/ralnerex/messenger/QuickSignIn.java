package com.ralnerex.messenger;

import unnamed.Event;
import unnamed.Form;
import unnamed.ScreenId;
import unnamed.TextItem;

/** Test helper: signs a new user in on the first-use path (soft keys, provider MSN, credentials). */
public final class QuickSignIn {

	public static void signIn() throws Exception {
		Phone.start();
		Phone.waitForScreen(ScreenId.INTRO);
		Phone.post(Event.OK, null);
		Phone.waitForScreen(ScreenId.LEFT_KEY_SCREEN);
		Thread.sleep(500);
		Phone.key(-6);
		Phone.waitForScreen(ScreenId.RIGHT_KEY_SCREEN);
		Thread.sleep(500);
		Phone.key(-7);
		Phone.waitForScreen(ScreenId.WELCOME);
		Phone.post(Event.bd, null);
		Phone.waitForScreen(ScreenId.PROVIDER_SETUP);
		Phone.post(Event.SELECT_NETWORK, Network.MSN);
		Form f = (Form) Phone.screens().getScreenState(ScreenId.CREDENTIALS).getContent();
		((TextItem) f.findItem("username")).setText("me@x");
		((TextItem) f.findItem("password")).setText("pw");
		Phone.post(Event.aY, null);
		Phone.waitForScreen(ScreenId.CONTACTS);
	}
}
