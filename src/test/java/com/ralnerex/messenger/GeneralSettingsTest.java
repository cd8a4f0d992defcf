/*
 * Signs in, opens the settings, sets each general item on the settings_general_main form, and
 * saves with SETTINGS_OK. It then checks the contacts panel at once, and checks the stored record
 * through a freshly loaded UserSettings. Most items are changed, but the vibra item is expected to
 * be missing from the form.
 */
package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.CheckBoxItem;
import unnamed.Event;
import unnamed.Form;
import unnamed.ListSetting;
import unnamed.VolumeSetting;

/** Every general setting changed on its screen and saved with SETTINGS_OK comes back on load. */
public class GeneralSettingsTest {

	@Test
	public void everyGeneralSettingSurvivesSaveAndLoad() throws Exception {
		Phone.start();
		Phone.signIn(0, "me@x", "pw");
		Phone.post(Event.SETTINGS, null);
		Form form = Phone.screens().findPanel("settings_general_main");
		((CheckBoxItem) form.findItem("hideoffline")).setChecked(true);
		((ListSetting) form.findItem("sortby")).setSelectedIndex(1);
		((ListSetting) form.findItem("showby")).setSelectedIndex(1);
		((ListSetting) form.findItem("customColor")).setSelectedIndex(1);
		((CheckBoxItem) form.findItem("directTextInput")).setChecked(true);
		((VolumeSetting) form.findItem("sound")).setValue(3);
		((CheckBoxItem) form.findItem("showdp")).setChecked(false);
		((CheckBoxItem) form.findItem("blockSpimMsgs")).setChecked(false);
		((CheckBoxItem) form.findItem("showrecentchats")).setChecked(false);
		((CheckBoxItem) form.findItem("showdyk")).setChecked(false);
		Phone.post(Event.SETTINGS_OK, null);
		// Saving applies hide-offline to the live contacts panel straight away, before any reload.
		assertEquals(true, Phone.screens().getContactsPanel().isHidingOffline());

		// A new UserSettings object reads the saved record, so these assertions test what was
		// stored rather than the running settings object.
		UserSettings s = new UserSettings(Phone.app());
		s.load();
		assertEquals(true, s.isHideOffline());
		assertEquals(1, s.getContactSort());
		assertEquals(1, s.getNameShow());
		assertEquals(1, s.getCustomColor());
		assertEquals(true, s.isDirectTextInput());
		assertEquals(3, s.getSoundVolume());
		assertEquals(false, s.isShowDp());
		assertEquals(false, s.isBlockSpimMsgs());
		assertEquals(false, s.isShowRecentChats());
		assertEquals(false, s.isShowDyk());
		// The emulator cannot vibrate: the option is off the screen and stored off.
		assertEquals(null, form.findItem("vibra"));
		assertEquals(false, s.isVibra());
	}
}
