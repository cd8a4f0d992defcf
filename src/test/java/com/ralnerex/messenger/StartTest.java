package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import unnamed.ScreenId;

/** The MIDlet starts, loads its texts and properties and shows the first screen. */
public class StartTest {

	@Test
	public void startsOnTheIntroScreen() throws Exception {
		Phone.start();
		Phone.waitForScreen(ScreenId.INTRO);
		// Resolving %TXT_OK% to OK shows the English texts were loaded.
		assertEquals("OK", Resources.getInstance().translate("%TXT_OK%"));
		assertNotNull(Resources.getInstance().getProperty("build"));
	}
}
