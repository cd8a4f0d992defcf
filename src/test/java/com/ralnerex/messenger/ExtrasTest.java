package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

import unnamed.AppSettings;
import unnamed.Event;
import unnamed.MainCanvas;
import unnamed.ScreenId;
import unnamed.ScrollItem;

/** About with connection info, check for update, screen capture, handler menu, out-of-memory alert. */
public class ExtrasTest {

	@Test
	public void aboutUpdateCaptureHandlerMenuAndOutOfMemory() throws Exception {
		System.setProperty("gateway.update", "http://127.0.0.1/update.jad");
		// Screen capture switched on in the JAD, its target the phone's folder c/ in a fresh user.home.
		final File c = new File(Files.createTempDirectory("w15home").toFile(), ".microemulator/filesystem/c");
		// user.home is three levels above c (home/.microemulator/filesystem/c), so the phone's c/
		// is an empty fresh folder and exactly one file can be expected there.
		System.setProperty("user.home", c.getParentFile().getParentFile().getParent());
		System.setProperty("phone.jad", "Handler-Settings: 0,0,0,1,file:///c/,0,0\n");
		Phone.start();
		Phone.signIn(1, "dave@y", "pw12");
		// The gateway announces an update at sign-in.
		waitAlert("updatemessage");
		// Key -7 dismisses the update alert.
		Phone.key(-7);

		// Settings, About, '#' three times: the connection details.
		Phone.key(-7);
		Phone.waitForScreen(ScreenId.MAIN);
		Phone.post(Event.ABOUT, null);
		for (int i = 0; i < 3; i++) {
			// Key code 35 is '#'.
			Phone.key(35);
		}
		String about = ((ScrollItem) Phone.screens().findPanel("aboutpanel").findItem("text")).getText();
		// indexOf > 0 also requires other text ahead of the connection details.
		assertTrue(about, about.indexOf("Connection: SOCKET\nServer: 127.0.0.1:" + Phone.port) > 0);

		// Options, Check for update: the update announced is offered.
		Phone.key(-6);
		Phone.key(-5);
		waitAlert("updatemessage");
		Phone.key(-7);

		// The capture key shows the captured screen; Send writes it into c/ and the application draws on.
		Phone.key(-10);
		Phone.waitFor("the capture viewer", 5000, new Phone.Check() {
			public boolean ok() {
				return current() instanceof unnamed.Strings;
			}
		});
		Field send = unnamed.Strings.class.getDeclaredField("send");
		send.setAccessible(true);
		((unnamed.Strings) current()).commandAction((Command) send.get(current()), current());
		Phone.waitFor("the captured screen in c/", 5000, new Phone.Check() {
			public boolean ok() {
				String[] f = c.list();
				// A 24-bit BMP is a 54-byte header plus rows padded to 4 bytes: width 175 gives
				// 525, padded to 528 bytes per row.
				return f.length == 1 && f[0].endsWith(".bmp") && new File(c, f[0]).length() == 54 + (MainCanvas.getScreenWidth() * 3 + 3 & ~3) * MainCanvas.getScreenHeight();
			}
		});
		waitDrawing();

		// The handler menu shows its own screen; Back goes back to the application, which draws on.
		Phone.post(999, null);
		assertEquals("Handler Menu", current().getTitle());
		AppSettings.a.commandAction(null, current());
		waitDrawing();

		// Out of memory: the alert replaces the application.
		Phone.canvas().showOutOfMemory();
		Phone.waitFor("the out-of-memory alert", 5000, new Phone.Check() {
			public boolean ok() {
				return "Out of Memory".equals(((Alert) current()).getTitle());
			}
		});
	}

	private static Displayable current() {
		return Display.getDisplay(AppMIDlet.getInstance()).getCurrent();
	}

	/** The application's canvas is on screen and its frame loop runs. */
	private static void waitDrawing() throws Exception {
		// The elapsed time must pass a second beyond the start, so the frame loop is running and
		// not just the canvas shown.
		final int t = MainCanvas.getElapsedMillis();
		Phone.waitFor("the application drawing", 5000, new Phone.Check() {
			public boolean ok() {
				return current() == Phone.canvas() && MainCanvas.getElapsedMillis() > t + 1000;
			}
		});
	}

	private static void waitAlert(final String id) throws Exception {
		Phone.waitFor("alert " + id, 10000, new Phone.Check() {
			public boolean ok() {
				return id.equals(Phone.screens().getAlertQueue().getCurrentId());
			}
		});
	}
}
