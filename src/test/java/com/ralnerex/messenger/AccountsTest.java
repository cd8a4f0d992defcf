package com.ralnerex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Enumeration;

import org.junit.Test;

import unnamed.Account;
import unnamed.ActionItem;
import unnamed.Event;
import unnamed.Node;

/** Add an IM account, sign it out and in, edit it, delete it. */
public class AccountsTest {

	@Test
	public void addSignOutInEditDelete() throws Exception {
		Phone.start();
		Phone.signIn(0, "alice@x", "pw12");

		Phone.post(Event.SETTINGS, null);
		Phone.screens().setFocus(Hands.item("hideoffline"));
		Phone.key(-3);
		assertTrue(Phone.screens().isSettingsPanelShown("settings_accounts_main"));
		Hands.press("add_acc");
		Phone.screens().setFocus(Hands.item("provider"));
		Phone.key(-4);
		Hands.type("username", "al@y");
		Hands.type("password", "ypw1");
		Phone.key(-6);
		// State 2 is signed in; the session found at that point is kept for the rest of the flow.
		final Account yahoo = waitState("al@y", 2);
		// the result names the new account; fire is its OK
		Phone.waitFor("the result", 5000, new Phone.Check() {
			public boolean ok() {
				return ((ActionItem) Phone.screens().findPanel("addaccount_ea_result").findItem("success_account_info")).getText().endsWith("`ichain_icon` al@y");
			}
		});
		Phone.key(-5);
		assertTrue(Phone.screens().isSettingsPanelShown("settings_accounts_main"));
		final StringBuffer states = new StringBuffer();
		// The listener is added after sign-in, so states records only the sign-out and sign-in
		// below.
		yahoo.addListener(new ContactListener() {
			public void onContact(Account account) {
				states.append(account.getState());
			}
		});

		open(yahoo);
		Hands.press("signbutton_pres");
		waitState("al@y", 3);
		open(yahoo);
		Hands.press("signbutton_pres");
		waitState("al@y", 2);
		// out: 4 signing out, 3 signed out; in: 1 signing in (again on the server's 20), 2 signed in
		assertTrue(states.toString(), states.toString().matches("4311*2"));

		// Only the flip is asserted, whatever the flag started as.
		boolean auto = yahoo.isAutoSignIn();
		open(yahoo);
		Phone.screens().setFocus(Hands.item("autosignin"));
		Phone.key(-5);
		Phone.key(-6);
		assertEquals(!auto, yahoo.isAutoSignIn());

		open(yahoo);
		Hands.press("deletebutton_pres");
		// Delete asks first; the session goes only after the alert is confirmed.
		assertEquals("remove_account", Phone.screens().getAlertQueue().getCurrentId());
		Phone.key(-6);
		Phone.waitFor("al@y gone", 10000, new Phone.Check() {
			public boolean ok() {
				return Phone.app().findSession("al@y", Network.YAHOO) == null;
			}
		});

		// the gateway account: password, e-mail, newsletter
		Phone.screens().openSettingsPanel("settings_accounts", "settings_accounts_main");
		Hands.press("ea");
		Hands.panel = "edit_ralnerex";
		// its row shows the icon and the login cut to "...", not the icon's markup cut
		Field lines = ActionItem.class.getDeclaredField("wrappedLines");
		lines.setAccessible(true);
		Object[] row = ((Object[][]) lines.get(Hands.item("username")))[0];
		// The first piece of the first line must be the icon, not text, and the last piece must
		// end in the cut mark.
		assertTrue(!(row[0] instanceof String) && ((String) row[row.length - 1]).endsWith("..."));
		Hands.type("password", "newpw1");
		Hands.type("password2", "newpw1");
		Hands.type("email", "al@mail.example");
		Hands.press("newsletter");
		Phone.key(-6);
		final com.ralnerex.messenger.Account master = Phone.app().getAccount();
		Phone.waitFor("the server's 19", 10000, new Phone.Check() {
			public boolean ok() {
				return master.isNewsletter();
			}
		});
		assertEquals("al@mail.example", master.getEmail());
		// A fresh login with the new password shows the server stored it.
		assertEquals("20", gatewayLogin(master.getUsername(), "newpw1"));
	}

	/** Logs in to the gateway account on a raw connection: 20 (logged in) or login_error. */
	private static String gatewayLogin(String user, String pass) throws Exception {
		Socket s = new Socket("127.0.0.1", Phone.port);
		// user and pass go in unescaped, so they must hold no '"' or '&'.
		s.getOutputStream().write(("<m cmd=\"login\" user=\"" + user + "\" pass=\"" + pass + "\"/>\n").getBytes("UTF-8"));
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
		String cmd;
		// Other server lines before the answer are skipped; this blocks until 20 or login_error
		// arrives.
		do {
			String line = in.readLine();
			int i = line.indexOf("cmd=\"") + 5;
			cmd = line.substring(i, line.indexOf('"', i));
		} while (!cmd.equals("20") && !cmd.equals("login_error"));
		s.close();
		return cmd;
	}

	private static Account waitState(final String user, final int state) throws Exception {
		Phone.waitFor(user + " in state " + state, 10000, new Phone.Check() {
			public boolean ok() {
				return Phone.app().findSession(user, Network.YAHOO).getState() == state;
			}
		});
		return Phone.app().findSession(user, Network.YAHOO);
	}

	/** Focuses the account's row in the account list and presses fire. */
	private static void open(Account account) throws Exception {
		Phone.screens().openSettingsPanel("settings_accounts", "settings_accounts_main");
		Enumeration rows = Phone.screens().findPanel("settings_accounts_main").getItems().elements();
		while (rows.hasMoreElements()) {
			Node row = (Node) rows.nextElement();
			// The first ActionItem whose text contains the username wins.
			if (row instanceof ActionItem && ((ActionItem) row).getText().indexOf(account.getUsername()) >= 0) {
				Phone.screens().setFocus(row);
				Phone.key(-5);
				return;
			}
		}
		throw new AssertionError("no row for " + account.getUsername());
	}
}
