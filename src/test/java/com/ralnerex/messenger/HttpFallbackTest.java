package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;

import unnamed.Event;

/** HTTP fallback (mode 1): no socket to the gateway, so the app polls /dispatch over HTTP (port 80), signs in and quits. */
public class HttpFallbackTest {

	@Test
	public void signsInOverHttpAndQuits() throws Exception {
		// Binding port 0 and closing it yields a port with nothing listening, so the socket to the
		// gateway fails and the app must fall back to HTTP.
		ServerSocket s = new ServerSocket(0);
		int dead = s.getLocalPort();
		s.close();
		Phone.startGateway();
		Phone.start(dead);
		Phone.signIn(0, "alice@x", "pw");
		ConnectionLifeTest.waitOnline();
		// Mode 1 is the HTTP fallback.
		assertEquals(1, Phone.app().getMessenger().getMode());
		assertTrue(Phone.app().getAccount().getSessionId() != null);

		// Quit: the exit question, yes; the app signs out and ends.
		Phone.post(Event.QUIT, null);
		assertEquals("exit", ConnectionLifeTest.alert());
		Phone.post(Event.ALERT_YES, null);
		Phone.waitFor("signed out", 20000, new Phone.Check() {
			public boolean ok() {
				// Both are required: the app ready and the messenger closed.
				return Phone.app().isReady() && Phone.app().getMessenger().isClosed();
			}
		});
	}
}
