package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stub.gateway.Peer;
import unnamed.Account;

/** First use, pick a network, type login and password, sign in; a gateway account is made on the fly. */
public class FirstUseTest {

	@Test
	public void picksANetworkAndSignsIn() throws Exception {
		Phone.start();
		Phone.signIn(1, "alice@y", "pw12");
		Phone.waitFor("the gateway account", 10000, new Phone.Check() {
			public boolean ok() {
				return Phone.app().getAccount() != null && Phone.app().getAccount().isLoggedIn();
			}
		});
		Account yahoo = (Account) Phone.app().getSessions().elementAt(0);
		assertEquals(Network.YAHOO, yahoo.getService());
		assertEquals(2, yahoo.getState());
		// the gateway knows alice@y with that password now: a wrong one is turned away
		try {
			new Peer(Phone.port, "YAHOO", "alice@y", "other");
			// This error is caught below too; its message does not start with "peer", so an
			// accepted wrong password still fails the test.
			throw new AssertionError("wrong password accepted");
		} catch (AssertionError e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("peer"));
		}
	}
}
