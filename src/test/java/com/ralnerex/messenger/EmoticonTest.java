package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import stub.gateway.Peer;
import unnamed.AccountEditScreen;
import unnamed.EmoSelectList;
import unnamed.Event;
import unnamed.GroupConversation;
import unnamed.ScreenId;

/** Insert an emoticon, download an emoticon pack, insert and edit quick texts. */
public class EmoticonTest {

	static String input() {
		return ((GroupConversation) Chats.current()).getInput().getText();
	}

	@Test
	public void emoticonsAndQuickTexts() throws Exception {
		Peer bob = Chats.friends(new String[] { "bob@x" })[0];
		Chats.signIn(0);
		Chats.open(Chats.buddy("bob@x"));

		// the first emoticon goes into the input line, fire sends it
		Phone.post(Event.OPEN_EMOTICONS, null);
		EmoSelectList emos = (EmoSelectList) Phone.screens().getFocusedPanel();
		String code = emos.getSelectedText();
		// The first fire puts the selected code into the input line; the second, with the list
		// closed, sends the line.
		Phone.key(-5);
		assertEquals(code, input());
		Phone.key(-5);
		bob.expect("3", "msg", code);

		// the pack row: fire asks, Yes downloads it and its emoticons join the list
		Phone.post(Event.OPEN_EMOTICONS, null);
		// Counted before the download, so the later check proves the pack added codes.
		final int codes = EmoticonPacks.getCodes().length;
		// Steps down until the row of a pack not yet downloaded; the loop has no other end.
		while (!emos.needsDownload()) {
			Phone.key(-2);
		}
		assertEquals("extra.eep", emos.getSelectedPack());
		Phone.key(-5);
		Phone.waitForScreen(ScreenId.CONFIRM);
		Phone.post(Event.YES, null);
		Phone.waitFor("the pack", 15000, new Phone.Check() {
			public boolean ok() {
				return Phone.app().getSettings().getEmoPacks().contains("extra.eep");
			}
		});
		assertTrue(EmoticonPacks.getCodes().length > codes);

		// a quick text goes into the input line
		Chats.open(Chats.buddy("bob@x"));
		Phone.post(Event.OPEN_QUICKTEXTS, null);
		String qt = ((unnamed.ActionItem) Phone.screens().getFocusedPanel()).getText();
		Phone.key(-5);
		assertEquals(qt, input());

		// edited from the settings: the editor's Save stores it
		Phone.post(Event.SETTINGS, null);
		Phone.post(Event.SHOW_QUICKTEXTS, null);
		Phone.key(-5);
		TextBox box = (TextBox) Display.getDisplay(AppMIDlet.getInstance()).getCurrent();
		box.setString("on my way");
		AccountEditScreen item = (AccountEditScreen) Phone.screens().getFocusedPanel();
		// The private saveCommand is fetched so Save can be pressed as the user would.
		java.lang.reflect.Field f = AccountEditScreen.class.getDeclaredField("saveCommand");
		f.setAccessible(true);
		item.commandAction((Command) f.get(item), box);
		assertEquals("on my way", item.getText());
		f = UserSettings.class.getDeclaredField("quickTexts");
		f.setAccessible(true);
		// Index 0, because fire on the quick-text list opened the first entry.
		assertEquals("on my way", ((String[]) f.get(Phone.app().getSettings()))[0]);
	}
}
