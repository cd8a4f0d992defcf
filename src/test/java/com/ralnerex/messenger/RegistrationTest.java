package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

import unnamed.ScreenId;
import unnamed.Storage;

/** Soft-key calibration, device registration and connection test, retry after a failure, language download. */
public class RegistrationTest {

	@Test
	public void registersRetriesAndDownloadsALanguage() throws Exception {
		// The gateway serves a folder without language files first, so the connection test fails.
		final File folder = File.createTempFile("gateway", "");
		// createTempFile only yields a unique name; it is replaced by an empty folder of that
		// name, so the gateway has no language file yet.
		folder.delete();
		folder.mkdirs();
		Phone.startGateway(folder.getPath());
		Phone.start();
		Phone.waitForScreen(ScreenId.INTRO);
		Thread.sleep(1500);
		Phone.key(-5);
		Phone.waitForScreen(ScreenId.LEFT_KEY_SCREEN);
		// -6 and -7 are the soft-key codes pressed on the left and right calibration screens;
		// after the right one the connection test runs and fails.
		Phone.key(-6);
		Phone.waitForScreen(ScreenId.RIGHT_KEY_SCREEN);
		Phone.key(-7);
		waitAlert("connTestFailed");
		// The registration record is kept even though the connection test failed.
		assertTrue(Storage.read("registration") != null);
		assertTrue(!Phone.app().getSettings().isConnectionTested());

		// Two languages now: the retry passes and the language list is shown.
		write(new File(folder, "en.txt"), "lang=en_GB\n%TXT_OK%=OK\n");
		write(new File(folder, "de.txt"), "lang=de_DE\n%TXT_OK%=Gut\n");
		// OK leads to the error screen, whose Retry tests again.
		Phone.key(-5);
		Phone.waitForScreen(ScreenId.ERROR);
		Phone.key(-5);
		Phone.waitForScreen(ScreenId.LANGUAGE);
		assertTrue(Phone.app().getSettings().isConnectionTested());

		// English is preselected; one step left is German. Its file gone, the download fails and the list is back.
		Phone.key(-3);
		File german = new File(folder, "de.txt");
		german.renameTo(new File(folder, "de.off"));
		chooseLanguage();
		waitAlert("languagefailed");
		Phone.waitForScreen(ScreenId.LANGUAGE);
		Phone.key(-5);

		// With the file back the texts are German and the network list follows.
		new File(folder, "de.off").renameTo(german);
		chooseLanguage();
		Phone.waitForScreen(ScreenId.PROVIDER_SETUP);
		assertEquals("Gut", Resources.getInstance().translate("%TXT_OK%"));
		assertEquals("de_DE", Resources.getLanguage());
	}

	/**
	 * -6 asks for the choice and, once the confirmlanguage alert is current, the same key accepts
	 * it.
	 */
	private static void chooseLanguage() throws Exception {
		Phone.key(-6);
		waitAlert("confirmlanguage");
		Phone.key(-6);
	}

	/**
	 * Passes once the alert queue's current alert has this id; fails after 15 s.
	 */
	private static void waitAlert(final String id) throws Exception {
		Phone.waitFor("alert " + id, 15000, new Phone.Check() {
			public boolean ok() {
				return id.equals(Phone.screens().getAlertQueue().getCurrentId());
			}
		});
	}

	private static void write(File f, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}
}
