package com.ralnerex.messenger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import unnamed.Node;
import unnamed.ScreenId;
import unnamed.TextItem;

/** Test helper: a person's hands on the phone (typing into fields, pressing items, the first-use path). */
final class Hands {

	/** The settings panel the next items are looked up in (its forms reuse item names), or null. */
	static String panel;

	/** The named item on the screen shown now (deep search). */
	static Node item(String name) {
		if (panel != null) {
			return Phone.screens().findPanel(panel).findItem(name);
		}
		return Phone.screens().getScreenState(Phone.screens().getCurrentScreen()).getContent().findItem(name);
	}

	/** Focuses a text field, opens its editor with fire, types and presses OK. */
	static void type(String name, String text) throws Exception {
		TextItem field = (TextItem) item(name);
		Phone.screens().focus(field);
		Canvas canvas = Phone.canvas();
		Method press = Canvas.class.getDeclaredMethod("keyPressed", new Class[] { int.class });
		Method release = Canvas.class.getDeclaredMethod("keyReleased", new Class[] { int.class });
		press.setAccessible(true);
		release.setAccessible(true);
		press.invoke(canvas, new Object[] { new Integer(-5) });
		release.invoke(canvas, new Object[] { new Integer(-5) });
		final TextItem f = field;
		Phone.waitFor("the text box", 5000, new Phone.Check() {
			public boolean ok() {
				return Display.getDisplay(AppMIDlet.getInstance()).getCurrent() == f.getEditor();
			}
		});
		field.getEditor().setString(text);
		Field ok = TextItem.class.getDeclaredField("okCommand");
		ok.setAccessible(true);
		field.commandAction((Command) ok.get(field), field.getEditor());
		Phone.waitFor("the canvas back", 5000, new Phone.Check() {
			public boolean ok() {
				return Phone.canvas() != null;
			}
		});
	}

	/** Focuses an item and presses fire on it. */
	static void press(String name) throws Exception {
		Phone.screens().focus(item(name));
		Phone.key(-5);
	}

	/** Start, soft-key calibration, connection test, welcome: up to the network list. */
	static void toNetworks() throws Exception {
		Phone.start();
		Phone.waitForScreen(ScreenId.INTRO);
		Thread.sleep(1000);
		Phone.key(-5);
		Phone.waitForScreen(ScreenId.LEFT_KEY_SCREEN);
		Phone.key(-6);
		Phone.waitForScreen(ScreenId.RIGHT_KEY_SCREEN);
		Phone.key(-7);
		Phone.waitForScreen(ScreenId.WELCOME);
		Phone.key(-5);
		Phone.waitForScreen(ScreenId.PROVIDER_SETUP);
	}

	/** Picks the network at this place in the list, types login and password and presses Sign in. */
	static void signIn(int downs, String user, String pass) throws Exception {
		for (int i = 0; i < downs; i++) {
			Phone.key(-2);
		}
		Phone.key(-5);
		Phone.waitForScreen(ScreenId.CREDENTIALS);
		type("username", user);
		type("password", pass);
		press("lgn_ntwk_btn");
	}
}
