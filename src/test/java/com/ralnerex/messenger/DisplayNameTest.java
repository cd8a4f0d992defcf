package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.Event;
import unnamed.TextItem;

/** The nickname set on the own status screen is the display name the settings record keeps. */
public class DisplayNameTest {

	@Test
	public void nicknameIsSavedAsDisplayName() throws Exception {
		Phone.start();
		Phone.signIn(1, "carol@y", "pw12");
		Phone.post(Event.SETTINGS, null);
		((TextItem) Phone.screens().findPanel("settings_ea_main").findItem("nick")).setText("Caz");
		Phone.post(Event.SETTINGS_OK, null);
		// A fresh settings object loaded from the record puts the stored nickname on the account,
		// so the check reads what was saved.
		new UserSettings(Phone.app()).load();
		assertEquals("Caz", Phone.app().getAccount().getDisplayName());
	}
}
