package com.ralnerex.messenger;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.net.ServerSocket;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

import stub.gateway.GatewayServer;
import unnamed.Event;
import unnamed.Form;
import unnamed.MainCanvas;
import unnamed.MainScreen;
import unnamed.ScreenId;
import unnamed.TextItem;

/** Test driver: the gateway stand-in and the MIDlet, headless in MicroEmulator, in this JVM (one MIDlet a JVM). */
public final class Phone {

	/**
	 * Zero until a gateway has been started; the no-argument startGateway uses this to start only
	 * once.
	 */
	public static int port;
	public static int http;
	/** The record stores: "memory", or "file" under user.home, kept for the next start. */
	public static String rms = "memory";

	/** A condition polled by waitFor. */
	public interface Check {
		boolean ok() throws Exception;
	}

	/** Starts the gateway stand-in on free loopback ports. */
	public static void startGateway() throws Exception {
		if (port == 0) {
			startGateway("src/main/resources");
		}
	}

	/** Starts the gateway stand-in serving language files and packs from this folder. */
	public static void startGateway(String folder) throws Exception {
		// Two separate free ports are picked before the gateway binds them.
		port = freePort();
		http = freePort();
		final String[] args = { "--port", "" + port, "--http", "" + http, "--http2", "80", folder };
		Thread t = new Thread() {
			public void run() {
				try {
					GatewayServer.main(args);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		// A daemon thread, so the gateway does not keep the JVM alive after the tests.
		t.setDaemon(true);
		t.start();
		// A fixed pause so the server thread can bind its ports before any peer connects.
		Thread.sleep(500);
	}

	/** Starts the gateway and the MIDlet, and waits for its first screen. */
	public static MessengerApp start() throws Exception {
		startGateway();
		return start(port);
	}

	/** Starts the MIDlet with AppServer at this port of 127.0.0.1 (and the JAD lines of property phone.jad), and waits for its first screen. */
	public static MessengerApp start(int appServer) throws Exception {
		File jad = File.createTempFile("messenger", ".jad");
		jad.deleteOnExit();
		FileWriter w = new FileWriter(jad);
		w.write("MIDlet-1: ChatApp, /splash_logo.png, com.ralnerex.messenger.AppMIDlet\nMIDlet-Name: ChatApp\n"
				+ "MIDlet-Vendor: Ralnerex\nMIDlet-Version: 1.0.0\nMicroEdition-Configuration: CLDC-1.1\n"
				+ "MicroEdition-Profile: MIDP-2.0\nAppServer: 127.0.0.1:" + appServer + "\nResourceURL: http://127.0.0.1:" + http + "\n" + System.getProperty("phone.jad", ""));
		w.close();
		// The system class loader makes the MIDlet share this JVM's classes, so
		// MessengerApp.getInstance() here sees the running app.
		final String[] args = { "--usesystemclassloader", "--rms", rms, "--propertiesjad", jad.getPath(), "--impl", "org.microemu.cldc.file.FileSystem",
				"com.ralnerex.messenger.AppMIDlet" };
		Thread t = new Thread() {
			public void run() {
				Headless.main(args);
			}
		};
		t.setDaemon(true);
		t.start();
		// Errors thrown while the app is still starting are caught by waitFor and the check is
		// retried.
		waitFor("the app", 20000, new Check() {
			public boolean ok() {
				return MessengerApp.getInstance().getNavigator().getCurrentScreen() != null;
			}
		});
		return MessengerApp.getInstance();
	}

	public static MessengerApp app() {
		return MessengerApp.getInstance();
	}

	public static MainScreen screens() {
		return app().getNavigator();
	}

	public static MainCanvas canvas() {
		// Assumes the current displayable is the MainCanvas; the cast throws if something else is
		// shown.
		return (MainCanvas) Display.getDisplay(AppMIDlet.getInstance()).getCurrent();
	}

	/** Presses and releases a key on the canvas, as the phone does (the release on the same canvas, even if the press put an editor on screen). */
	public static void key(int code) throws Exception {
		Canvas c = canvas();
		String[] names = { "keyPressed", "keyReleased" };
		for (int i = 0; i < 2; i++) {
			// Reflection is needed because these Canvas methods are protected.
			Method m = Canvas.class.getDeclaredMethod(names[i], new Class[] { int.class });
			m.setAccessible(true);
			m.invoke(c, new Object[] { new Integer(code) });
		}
		Thread.sleep(100);
	}

	/** Presses and releases the pointer at this point of the canvas. */
	public static void tap(int x, int y) throws Exception {
		String[] names = { "pointerPressed", "pointerReleased" };
		for (int i = 0; i < 2; i++) {
			Method m = Canvas.class.getDeclaredMethod(names[i], new Class[] { int.class, int.class });
			m.setAccessible(true);
			// Unlike key, canvas() is looked up for each call, so the release goes to whatever is
			// current at that moment.
			m.invoke(canvas(), new Object[] { new Integer(x), new Integer(y) });
		}
		Thread.sleep(100);
	}

	/** First use by keys, up to the credentials: intro, soft keys, welcome, the network this many rows down the list. */
	public static void toCredentials(int downs) throws Exception {
		waitForScreen(ScreenId.INTRO);
		Thread.sleep(500);
		key(-5);
		waitForScreen(ScreenId.LEFT_KEY_SCREEN);
		key(-6);
		waitForScreen(ScreenId.RIGHT_KEY_SCREEN);
		key(-7);
		waitForScreen(ScreenId.WELCOME);
		key(-5);
		waitForScreen(ScreenId.PROVIDER_SETUP);
		// Moves down this many rows in the network list before pressing fire.
		for (int i = 0; i < downs; i++) {
			key(-2);
		}
		key(-5);
		waitForScreen(ScreenId.CREDENTIALS);
	}

	/** First use: toCredentials, login and password set, Sign in pressed; waits for the contact list. */
	public static void signIn(int downs, String user, String pass) throws Exception {
		toCredentials(downs);
		Form f = (Form) screens().getScreenState(ScreenId.CREDENTIALS).getNode();
		((TextItem) f.findItem("username")).setText(user);
		((TextItem) f.findItem("password")).setText(pass);
		screens().setFocus(f.findItem("lgn_ntwk_btn"));
		key(-5);
		waitForScreen(ScreenId.CONTACTS);
	}

	/** Posts an event to the display manager, as the soft keys and items do. */
	public static void post(int type, Object data) throws Exception {
		app().getDisplayManager().handleEvent(new Event(screens(), type, null, data));
		Thread.sleep(100);
	}

	public static void waitForScreen(final ScreenId id) throws Exception {
		waitFor("screen " + id, 15000, new Check() {
			public boolean ok() {
				return screens().getCurrentScreen() == id;
			}
		});
	}

	/**
	 * Polls every 100 ms until the check passes or millis run out. Exceptions count as not yet,
	 * and the last one is named in the timeout error. With millis of 0 or less the check never
	 * runs.
	 */
	public static void waitFor(String what, long millis, Check check) throws Exception {
		long end = System.currentTimeMillis() + millis;
		Throwable last = null;
		while (System.currentTimeMillis() < end) {
			try {
				if (check.ok()) {
					return;
				}
			} catch (Throwable e) {
				last = e;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out waiting for " + what + (last == null ? "" : ": " + last));
	}

	private static int freePort() throws Exception {
		// Port 0 lets the system pick a free port, which is read and then released.
		ServerSocket s = new ServerSocket(0);
		int p = s.getLocalPort();
		s.close();
		return p;
	}
}
