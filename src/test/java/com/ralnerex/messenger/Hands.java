package com.ralnerex.messenger;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import unnamed.Node;
import unnamed.TextItem;

/** Test helper: a person's hands on the phone (typing into fields, pressing items). */
final class Hands {

	/** The settings panel the next items are looked up in (its forms reuse item names), or null. */
	static String panel;

	/** The named item on the screen shown now (deep search). */
	static Node item(String name) {
		// The settings forms reuse item names, so a set panel narrows the search to that form.
		if (panel != null) {
			return Phone.screens().findPanel(panel).findItem(name);
		}
		return Phone.screens().getScreenState(Phone.screens().getCurrentScreen()).getContent().findItem(name);
	}

	/** Focuses a text field, opens its editor with fire, types and presses OK. */
	static void type(String name, String text) throws Exception {
		TextItem field = (TextItem) item(name);
		Phone.screens().setFocus(field);
		Phone.key(-5);
		final TextItem f = field;
		// The text is only set once the editor is the current display.
		Phone.waitFor("the text box", 5000, new Phone.Check() {
			public boolean ok() {
				return Display.getDisplay(AppMIDlet.getInstance()).getCurrent() == f.getEditor();
			}
		});
		field.getEditor().setString(text);
		// The private okCommand is fetched so OK can be pressed as the user would.
		Field ok = TextItem.class.getDeclaredField("okCommand");
		ok.setAccessible(true);
		field.commandAction((Command) ok.get(field), field.getEditor());
		// Returns only once a canvas exists again, so the next step acts on the application.
		Phone.waitFor("the canvas back", 5000, new Phone.Check() {
			public boolean ok() {
				return Phone.canvas() != null;
			}
		});
	}

	/** Focuses an item and presses fire on it. */
	static void press(String name) throws Exception {
		Phone.screens().setFocus(item(name));
		Phone.key(-5);
	}
}
