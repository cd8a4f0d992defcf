/*
 * Each test works on the one app that start() brings up. Settings are written through the saved
 * object and through one settings-screen slider, then read back by a second UserSettings built on
 * the same app. This way the asserts check what save wrote and load restored, not the fields of
 * one object in memory.
 */
package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ContactPicture;
import unnamed.ScreenId;
import unnamed.VolumeSetting;
import unnamed.XmlElement;
import unnamed.XmlReader;

/** The rules the start and the saved session rest on: text look-up, English fallback, settings and XML round trips. */
public class RulesTest {

	/**
	 * Runs once before every test in the class, so Phone.app() and the Resources texts already
	 * exist when each test begins.
	 */
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	@Test
	public void unknownLocaleFallsBackToEnglishAndUnknownKeysToThemselves() {
		// The locale is set before reset(), so the reload sees zz-ZZ. Getting "OK" back then shows
		// that English stands in for a locale with no texts.
		System.setProperty("microedition.locale", "zz-ZZ");
		Resources texts = Resources.getInstance();
		texts.reset();
		assertEquals("OK", texts.translate("%TXT_OK%"));
		// A key with no text in any language comes back unchanged, percent signs included.
		assertEquals("%TXT_NO_SUCH_TEXT%", texts.translate("%TXT_NO_SUCH_TEXT%"));
		assertEquals("100", texts.getProperty("build"));
	}

	@Test
	public void settingsSurviveSaveAndLoad() {
		MessengerApp app = Phone.app();
		UserSettings saved = app.getSettings();
		// The three arguments are read back below as contact sort 2, name display 1 and
		// hide-offline true.
		saved.setContactOptions(2, 1, true);
		// The volume is saved from the settings screen's slider.
		((VolumeSetting) ((ContactPicture) app.getNavigator().getScreenState(ScreenId.SETTINGS).getContent()).getSetting("sound")).setValue(7);
		saved.setCustomColor(1);
		saved.setLanguage("de_DE");
		saved.addEmoPack("cats");
		saved.setConnectionTested(true);
		saved.setBuildNr(100);
		// The settings must be saved before the fresh instance loads, because that instance starts
		// with nothing of its own.
		saved.save();
		UserSettings loaded = new UserSettings(app);
		loaded.load();
		assertEquals(2, loaded.getContactSort());
		assertEquals(1, loaded.getNameShow());
		assertTrue(loaded.isHideOffline());
		// The 7 comes from the slider set above, not from a setter on saved, so it shows that the
		// slider's value reaches storage.
		assertEquals(7, loaded.getSoundVolume());
		assertEquals(1, loaded.getCustomColor());
		assertEquals("de_DE", loaded.getLanguage());
		assertTrue(loaded.hasEmoPack("cats"));
		assertTrue(loaded.isConnectionTested());
		assertEquals(100, loaded.getBuildNr());
	}

	@Test
	public void xmlKeepsSpacesEntitiesAndChildren() throws Exception {
		XmlElement root = new XmlElement("settings", null, null);
		XmlElement text = new XmlElement("quicktext", null, null);
		// The value holds <, >, & and double quotes, so toString must escape them and the parser
		// must restore them. The spaces around = must also survive.
		text.setAttribute("value", "Hi <you> & \"all\" = friends");
		root.addChild(text);
		// The tree is written with toString, encoded as UTF-8 and parsed back through a reader of
		// the same charset.
		XmlElement read = XmlReader.parse(new InputStreamReader(new ByteArrayInputStream(root.toString().getBytes("UTF-8")), "UTF-8"));
		assertEquals("settings", read.getName());
		assertEquals("Hi <you> & \"all\" = friends", read.getChild("quicktext").getAttribute("value"));
		// an empty tag written with a space before its slash stays inside its parent
		read = XmlReader.parse(new InputStreamReader(new ByteArrayInputStream("<a><br /><b x=\"1\" /></a>".getBytes("UTF-8")), "UTF-8"));
		assertEquals("a", read.getName());
		// Both self-closing tags must end up as direct children of a, which makes the count
		// exactly 2.
		assertEquals(2, read.getChildren().size());
		assertEquals("1", read.getChild("b").getAttribute("x"));
	}
}
