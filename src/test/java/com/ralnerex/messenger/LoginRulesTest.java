package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

import stub.gateway.Peer;
import unnamed.Account;
import unnamed.ScreenId;

/** The sign-in rules: wrong password, the account states 0..4, commands for unknown accounts. */
public class LoginRulesTest {

	@Test
	public void wrongPasswordThenStatesThenUnknownAccount() throws Exception {
		Phone.startGateway();
		// Both accounts are registered on the gateway before the app starts. alice's password is
		// all lower case, so the typed "Zzzz1" only works once its first letter is lowered.
		new Peer(Phone.port, "MSN", "alice@x", "zzzz1").close();
		new Peer(Phone.port, "MSN", "bob@x", "bpw1").close();
		Phone.start();
		Phone.toCredentials(0);

		// refused twice (as typed, then with a lower-case first letter): back to the credentials
		Hands.type("username", "alice@x");
		Hands.type("password", "Wrong");
		Hands.press("lgn_ntwk_btn");
		Phone.waitFor("the wrong-credentials alert", 10000, new Phone.Check() {
			public boolean ok() {
				return "disconnected".equals(Phone.screens().getAlertQueue().getCurrentId());
			}
		});
		assertEquals(ScreenId.CREDENTIALS, Phone.screens().getCurrentScreen());
		// The alert carries the account as last tried: the lower-cased retry, not the typed
		// "Wrong".
		assertEquals("wrong", ((Account) Phone.screens().getAlertQueue().getCurrentData()).getPassword());
		// A refused sign-in leaves no session behind.
		assertTrue(Phone.app().getSessions().isEmpty());
		Phone.screens().getAlertQueue().clear(true);

		// refused as typed, accepted with a lower-case first letter
		Hands.type("password", "Zzzz1");
		Hands.press("lgn_ntwk_btn");
		Phone.waitForScreen(ScreenId.CONTACTS);
		Account alice = Phone.app().findSession("alice@x", Network.MSN);
		assertEquals("zzzz1", alice.getPassword());
		assertEquals(2, alice.getState());

		// 23 lists a linked account: state 0, commands for it dropped (states 1..4: AccountsTest)
		ServerResponseHandler srh = Phone.app().getStore();
		// With signin "false", command 23 adds bob as an account in state 0 without signing him
		// in.
		srh.handleServerCommand(23, "", "MASTER", table("service", "MSN", "user", "bob@x", "signin", "false", "valid", "true"));
		Account bob = Phone.app().findSession("bob@x", Network.MSN);
		assertEquals(0, bob.getState());
		// A contact update for a state-0 account must not add carol.
		srh.handleServerCommand(2, "bob@x", "MSN", table("user", "carol@x", "status", "online"));
		assertNull(Phone.app().getCommandQueue().findEntry("carol@x", bob));
		srh.handleServerCommand(1, "bob@x", "MSN", table());
		assertEquals(0, bob.getState());

		// a command for an account the app does not have is dropped
		srh.handleServerCommand(2, "nobody@x", "MSN", table("user", "carol@x", "status", "online"));
		srh.handleServerCommand(1, "nobody@x", "MSN", table("reason", "x"));
		// Still only alice and bob: a command for an unknown account creates no session and leaves
		// alice at state 2.
		assertEquals(2, Phone.app().getSessions().size());
		assertEquals(2, alice.getState());
	}

	/**
	 * Builds a table from key, value pairs. No arguments give an empty table, and an odd count
	 * throws on the last key.
	 */
	private static Hashtable table(String... kv) {
		Hashtable h = new Hashtable();
		for (int i = 0; i < kv.length; i += 2) {
			h.put(kv[i], kv[i + 1]);
		}
		return h;
	}
}
