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
import unnamed.MainCanvas;
import unnamed.MainScreen;
import unnamed.ScreenId;

/** Test driver: the gateway stand-in and the MIDlet, headless in MicroEmulator, in this JVM (one MIDlet a JVM). */
public final class Phone {

	public static int port;
	public static int http;

	/** A condition polled by waitFor. */
	public interface Check {
		boolean ok() throws Exception;
	}

	/** Starts the gateway stand-in on free loopback ports. */
	public static void startGateway() throws Exception {
		if (port != 0) {
			return;
		}
		port = freePort();
		http = freePort();
		final String[] args = { "--port", "" + port, "--http", "" + http, "--http2", "80", "src/main/resources" };
		Thread t = new Thread() {
			public void run() {
				try {
					GatewayServer.main(args);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		t.setDaemon(true);
		t.start();
		Thread.sleep(500);
	}

	/** Starts the gateway and the MIDlet, and waits for its first screen. */
	public static MessengerApp start() throws Exception {
		startGateway();
		return start(port);
	}

	/** Starts the MIDlet with AppServer at this port of 127.0.0.1, and waits for its first screen. */
	public static MessengerApp start(int appServer) throws Exception {
		File jad = File.createTempFile("messenger", ".jad");
		jad.deleteOnExit();
		FileWriter w = new FileWriter(jad);
		w.write("MIDlet-1: ChatApp, /splash_logo.png, com.ralnerex.messenger.AppMIDlet\nMIDlet-Name: ChatApp\n"
				+ "MIDlet-Vendor: Ralnerex\nMIDlet-Version: 1.0.0\nMicroEdition-Configuration: CLDC-1.1\n"
				+ "MicroEdition-Profile: MIDP-2.0\nAppServer: 127.0.0.1:" + appServer + "\nResourceURL: http://127.0.0.1:" + http + "\n");
		w.close();
		final String[] args = { "--usesystemclassloader", "--rms", "memory", "--propertiesjad", jad.getPath(), "--impl", "org.microemu.cldc.file.FileSystem",
				"com.ralnerex.messenger.AppMIDlet" };
		Thread t = new Thread() {
			public void run() {
				Headless.main(args);
			}
		};
		t.setDaemon(true);
		t.start();
		waitFor("the app", 20000, new Check() {
			public boolean ok() {
				return MessengerApp.getInstance2().getNavigator().getCurrentScreen() != null;
			}
		});
		return MessengerApp.getInstance2();
	}

	public static MessengerApp app() {
		return MessengerApp.getInstance2();
	}

	public static MainScreen screens() {
		return app().getNavigator();
	}

	public static MainCanvas canvas() {
		return (MainCanvas) Display.getDisplay(AppMIDlet.getInstance()).getCurrent();
	}

	/** Presses and releases a key on the canvas, as the phone does. */
	public static void key(int code) throws Exception {
		Method press = Canvas.class.getDeclaredMethod("keyPressed", new Class[] { int.class });
		Method release = Canvas.class.getDeclaredMethod("keyReleased", new Class[] { int.class });
		press.setAccessible(true);
		release.setAccessible(true);
		press.invoke(canvas(), new Object[] { new Integer(code) });
		release.invoke(canvas(), new Object[] { new Integer(code) });
		Thread.sleep(100);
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
		ServerSocket s = new ServerSocket(0);
		int p = s.getLocalPort();
		s.close();
		return p;
	}
}
