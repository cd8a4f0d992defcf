package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import unnamed.Account;
import unnamed.Event;
import unnamed.Form;
import unnamed.ScreenId;

/** Connection life over the socket: server commands routed by account, login errors, connection lost, re-login, quit. */
public class ConnectionLifeTest {

	/** A relay between the app and the gateway stand-in that can drop the link or slip in server lines. */
	static final class Relay extends Thread {
		final ServerSocket ss;
		Socket app;
		Socket gw;
		OutputStream toApp;

		Relay(int port) throws Exception {
			// Port 0 takes a free port. Later relays reuse it through getLocalPort so the app
			// finds the server again at the same address.
			ss = new ServerSocket(port);
			// As a daemon, the accept loop does not keep the JVM alive.
			setDaemon(true);
		}

		public void run() {
			try {
				while (true) {
					// Each app connection gets its own new gateway connection. The fields are
					// swapped under the lock so inject and drop act on the latest pair.
					final Socket a = ss.accept();
					final Socket g = new Socket("127.0.0.1", Phone.port);
					synchronized (this) {
						app = a;
						gw = g;
						toApp = a.getOutputStream();
					}
					pump(a.getInputStream(), g.getOutputStream());
					pump(g.getInputStream(), a.getOutputStream());
				}
			} catch (Exception e) {
			}
		}

		static void pump(final InputStream in, final OutputStream out) {
			new Thread() {
				public void run() {
					try {
						BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
						for (String line; (line = r.readLine()) != null;) {
							// A whole line is written under the stream's lock, so lines from two
							// writers do not mix.
							synchronized (out) {
								out.write((line + "\n").getBytes("UTF-8"));
								out.flush();
							}
						}
					} catch (Exception e) {
					}
				}
			}.start();
		}

		synchronized void inject(String line) throws Exception {
			synchronized (toApp) {
				toApp.write((line + "\n").getBytes("UTF-8"));
				toApp.flush();
			}
		}

		/**
		 * Closing both sockets ends their pumps. The accept loop keeps serving new connections
		 * while ss stays open.
		 */
		synchronized void drop() throws Exception {
			app.close();
			gw.close();
		}
	}

	/** After the connection test: the welcome (or language) screen, then on as its key does. */
	static void welcome() throws Exception {
		Phone.waitFor("welcome", 15000, new Phone.Check() {
			public boolean ok() {
				return Phone.screens().getCurrentScreen() == ScreenId.WELCOME || Phone.screens().getCurrentScreen() == ScreenId.LANGUAGE;
			}
		});
		Phone.post(Event.WELCOME_OK, null);
	}

	static void waitOnline() throws Exception {
		Phone.waitFor("alice online", 15000, new Phone.Check() {
			public boolean ok() {
				return Phone.app().getSessions().size() == 1 && alice().getState() == 2 && Phone.app().getAccount().isLoggedIn();
			}
		});
	}

	static Account alice() {
		return (Account) Phone.app().getSessions().elementAt(0);
	}

	static String alert() {
		return Phone.screens().getAlertQueue().getCurrentId();
	}

	/** Slips one server line into the link and waits for its handler's mark. */
	static void route(Relay relay, String attrs, Phone.Check mark) throws Exception {
		// attrs must carry their own quotes and entity escaping.
		relay.inject("<m " + attrs + " time=\"" + System.currentTimeMillis() + "\"/>");
		Phone.waitFor(attrs, 5000, mark);
		// Alerts are cleared after each line, so the next alertIs sees only its own alert.
		Phone.screens().getAlertQueue().clear(true);
	}

	static Phone.Check alertIs(final String id) {
		return new Phone.Check() {
			public boolean ok() {
				return id.equals(alert());
			}
		};
	}

	@Test
	public void connectionLife() throws Exception {
		Phone.startGateway();
		Relay relay = new Relay(0);
		relay.start();
		Phone.start(relay.ss.getLocalPort());
		Phone.signIn(0, "alice@x", "pw");
		waitOnline();
		final com.ralnerex.messenger.Account master = Phone.app().getAccount();
		// The gateway login is generated and starts with "J2ME".
		assertTrue(master.getUsername().startsWith("J2ME"));
		Thread.sleep(1000); // the server's sign-in burst (own status, roster) is over before lines are slipped in

		// Server commands go to the handler and account they name; one for an unknown account is dropped.
		String mst = "acc=\"" + master.getUsername() + "\" svc=\"MASTER\" ";
		// "&amp;" on the wire must reach the status message as '&'.
		route(relay, "cmd=\"16\" acc=\"alice@x\" svc=\"MSN\" user=\"alice@x\" msg=\"here &amp; now\"", new Phone.Check() {
			public boolean ok() {
				return "here & now".equals(alice().getStatusMessage());
			}
		});
		// This line is not waited for. The status-message assert after the next route checks it
		// changed nothing.
		relay.inject("<m cmd=\"16\" acc=\"nobody@x\" svc=\"MSN\" user=\"alice@x\" msg=\"lost\"/>");
		route(relay, "cmd=\"13\" acc=\"alice@x\" svc=\"MSN\" action=\"add\" name=\"Work\" id=\"g7\"", new Phone.Check() {
			public boolean ok() {
				return alice().findGroup("g7") != null;
			}
		});
		assertEquals("here & now", alice().getStatusMessage());
		route(relay, "cmd=\"2\" acc=\"alice@x\" svc=\"MSN\" action=\"add\" user=\"bob@x\"", new Phone.Check() {
			public boolean ok() {
				return Phone.app().getCommandQueue().findEntry("bob@x", alice()) != null;
			}
		});
		route(relay, "cmd=\"19\" " + mst + "email=\"a@b.c\" newsletter=\"1\"", new Phone.Check() {
			public boolean ok() {
				return "a@b.c".equals(master.getEmail());
			}
		});
		// The check expects age 33 from this targetid.
		route(relay, "cmd=\"25\" acc=\"\" svc=\"\" targetid=\"1:1;2:33\"", new Phone.Check() {
			public boolean ok() {
				return Phone.app().getSettings().getAge() == 33;
			}
		});
		route(relay, "cmd=\"15\" acc=\"\" svc=\"\" message=\"Maintenance\"", alertIs("system"));
		route(relay, "cmd=\"17\" acc=\"alice@x\" svc=\"MSN\" user=\"bob@x\" room=\"r1\" msg=\"\"", alertIs("invitation"));
		route(relay, "cmd=\"5\" acc=\"alice@x\" svc=\"MSN\" error=\"boom\"", alertIs("error"));
		route(relay, "cmd=\"39\" acc=\"\" svc=\"\" status=\"500\"", alertIs("oauth_error"));
		// Command 1 for alice signs her out (state 3) and shows "disconnected".
		route(relay, "cmd=\"1\" acc=\"alice@x\" svc=\"MSN\"", new Phone.Check() {
			public boolean ok() {
				return alice().getState() == 3 && "disconnected".equals(alert());
			}
		});

		// The link drops: the app reconnects and logs in again.
		relay.drop();
		Phone.waitFor("relogged notice", 15000, new Phone.Check() {
			public boolean ok() {
				return "relogged".equals(alert());
			}
		});
		waitOnline();

		// A generated login the server already has: a new one is generated and registered.
		relay.inject("<m cmd=\"login_error\" code=\"KO_MASTER_EXISTS\"/>");
		Phone.waitFor("new master", 15000, new Phone.Check() {
			public boolean ok() {
				com.ralnerex.messenger.Account m = Phone.app().getAccount();
				return m != null && m != master && m.isLoggedIn();
			}
		});
		assertTrue(Phone.app().getAccount().getUsername().startsWith("J2ME"));

		// The server stays away: connection lost.
		relay.ss.close();
		relay.drop();
		Phone.waitFor("connection lost", 30000, alertIs("connectionlost"));

		// The server back: Retry, Connect, and Sign in on the credentials screen connect again and log in again.
		Relay back = new Relay(relay.ss.getLocalPort());
		back.start();
		Phone.key(-6);
		Phone.key(-6);
		Phone.waitForScreen(ScreenId.CREDENTIALS);
		Phone.screens().setFocus(((Form) Phone.screens().getScreenState(ScreenId.CREDENTIALS).getNode()).findItem("lgn_ntwk_btn"));
		Phone.key(-5);
		Phone.waitForScreen(ScreenId.CONTACTS);
		waitOnline();
		assertEquals(false, Phone.screens().isOffline());

		// Lost again: sign out from the alert, retry, and sign in again as the same gateway user.
		back.ss.close();
		back.drop();
		Phone.waitFor("connection lost", 30000, alertIs("connectionlost"));
		// Yes on the connection-lost alert signs out.
		Phone.post(Event.ALERT_YES, null);
		Phone.waitForScreen(ScreenId.LOGGED_OUT);
		new Relay(relay.ss.getLocalPort()).start();
		Phone.post(Event.RETRY_DIALOG, null);
		welcome();
		Phone.waitForScreen(ScreenId.MENU);
		String login = Phone.app().getAccount().getUsername();
		Phone.post(Event.SIGN_IN, null);
		Phone.waitForScreen(ScreenId.CONTACTS);
		waitOnline();
		// The gateway login survives sign-out, so signing in again uses the same user.
		assertEquals(login, Phone.app().getAccount().getUsername());
	}
}
