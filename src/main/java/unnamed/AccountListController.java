/*
 * Keeps a form that lists one row per account, plus a fixed account row and an "add account" row,
 * and turns taps on those rows into open-account or new-account commands. Accounts arrive through
 * sessionAdded and sessionRemoved. Each one gets an ActionItem row, and sessionMap links that row
 * to its account; findItem searches the map by identity. The controller subscribes to each added
 * account so that onContact can restyle the row as the account's state changes, and it
 * unsubscribes on removal. Accounts on the default network get no row.
 */
package unnamed;

import com.ralnerex.messenger.ContactListener;
import com.ralnerex.messenger.MessengerApp;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.Resources;
import com.ralnerex.messenger.SessionListener;

import java.util.Enumeration;
import java.util.Hashtable;

public final class AccountListController implements DisplayContext, ContactListener, SessionListener {
	/**
	 * Maps each per-account row to its Account. The two fixed rows built in the constructor are
	 * never keys here.
	 */
	private final Hashtable sessionMap;
	private final Form dataScreen;
	private final MessengerApp accountService;
	private Account selected;
	public AccountListController(MessengerApp accountService, Form form) {
		dataScreen = form;
		this.accountService = accountService;
		accountService.addListener(this);
		sessionMap = new Hashtable();
		// The gateway account's row: isCurrentSessionActive knows it by the id "ea".
		ActionItem eaAction = new ActionItem("ea", "`istatus_normal_ralnerex` " + Resources.getInstance().getString("%TXT_ACCOUNT%"), this);
		eaAction.setAppearance(7);
		eaAction.setBackgroundColor(0x00FFFFFF);
		eaAction.setIcon(new IconRef("edit_acc", 1));
		eaAction.setFocusable(true);
		eaAction.setOpaque(true);
		eaAction.setWidthMode(ActionItem.FULL_WIDTH);
		dataScreen.add(eaAction);
		String header = new StringBuffer().append("`iadd` ").append(Resources.getInstance().getString("%TXT_ADD_ACCOUNT%")).toString();
		ActionItem addAction = new ActionItem("add_acc", header, this);
		addAction.setForeground(0x00999999);
		addAction.setAppearance(7);
		addAction.setBackgroundColor(0x00FFFFFF);
		addAction.setFocusable(true);
		addAction.setOpaque(true);
		addAction.setWidthMode(ActionItem.FULL_WIDTH);
		dataScreen.add(addAction);
		dataScreen.relayout();
	}
	public final Account getSelectedSession() {
		return selected;
	}
	public final void setSelectedSession(Account selectedSession) {
		selected = selectedSession;
	}
	public final void addSession(Account account) {
		// Compares the network id with the default network's name without regard to case. Such
		// accounts are skipped here and in removeSession, so they never get a row or a listener.
		if (Network.DEFAULT.toString().toLowerCase().equals(account.getNetworkId().toLowerCase())) {
			return;
		}
		String name = Network.formatLabel(account);
		ActionItem item = new ActionItem("session", name, this);
		item.setAppearance(7);
		item.setBackgroundColor(0x00FFFFFF);
		item.setIcon(new IconRef("edit_acc", 1));
		item.setFocusable(true);
		item.setOpaque(true);
		item.setWidthMode(Form.FULL_WIDTH);
		dataScreen.add(item);
		// The row is registered before the listener is attached, so any onContact callback from
		// this point on can find it.
		sessionMap.put(item, account);
		account.addListener(this);
		dataScreen.relayout();
	}
	public final void updateSession(Account account) {
		// findItem returns null for an account without a row, which has no label to update.
		ActionItem item = findItem(account);
		if (item != null) {
			item.setText(Network.formatLabel(account));
		}
	}
	public final void removeSession(Account account) {
		if (Network.DEFAULT.toString().toLowerCase().equals(account.getNetworkId().toLowerCase())) {
			return;
		}
		ActionItem item = findItem(account);
		if (item != null) {
			dataScreen.remove(item);
			dataScreen.relayout();
			// The size is read before the row leaves the map, so commands are refreshed only when
			// at least one other account row remains.
			if (sessionMap.size() > 1) {
				accountService.getNavigator().refreshCommands();
			}
			sessionMap.remove(item);
		}
		// Runs even when no row was found for the account.
		account.removeListener(this);
	}
	private ActionItem findItem(Account account) {
		// Linear scan that compares by reference, not equals, so only the exact Account instance
		// that was added matches.
		Enumeration rows = sessionMap.keys();
		ActionItem item;
		while (rows.hasMoreElements()) {
			item = (ActionItem)rows.nextElement();
			Account itemAccount = (Account)sessionMap.get(item);
			if (itemAccount == account) {
				return item;
			}
		}
		return null;
	}
	public final boolean isCurrentSessionActive() {
		Node currentItem = accountService.getNavigator().getFocusedPanel();
		// True for the fixed row with id "ea", or for any ActionItem whose own value is an
		// Account.
		if (currentItem instanceof ActionItem && (currentItem.toString().equals("ea") || ((ActionItem)currentItem).getValue() instanceof Account)) {
			return true;
		}
		return false;
	}
	public final Account getCurrentSession() {
		Node currentItem = accountService.getNavigator().getFocusedPanel();
		if (currentItem instanceof ActionItem) {
			// Per-account rows all share the id "session", so the row itself is the map key; other
			// rows fall back to their own value.
			if (currentItem.toString().equals("session")) {
				return (Account)sessionMap.get((ActionItem)currentItem);
			}
			Object value = ((ActionItem)currentItem).getValue();
			if (value instanceof Account) {
				return (Account)value;
			}
		}
		return null;
	}
	public final void onEvent(Event event) {
		// Only events of type 1 are acted on; every other type is ignored.
		if (event.getType() != 1) {
			return;
		}
		if (isCurrentSessionActive()) {
			// The focused row takes precedence over the event source: when it counts as active,
			// the app's own account is opened whichever row fired.
			accountService.getDisplayManager().handleCommand(new Event(accountService.getNavigator(), Event.OPEN_ACCOUNT, accountService.getAccount()));
		} else {
			ActionItem selectedItem = (ActionItem)event.getSource();
			Account account = (Account)sessionMap.get(selectedItem);
			// A source with no mapped account, such as the add row, starts a new account.
			if (account == null) {
				accountService.getDisplayManager().handleCommand(new Event(accountService.getNavigator(), Event.NEW_ACCOUNT, null));
			} else {
				int state = account.getState();
				// Accounts in state 4 are not opened; onContact shows that state with the
				// not-connected icon.
				if (state != 4) {
					accountService.getDisplayManager().handleCommand(new Event(accountService.getNavigator(), Event.OPEN_ACCOUNT, account));
				}
			}
		}
	}
	public final void onContact(Account account) {
		ActionItem item = findItem(account);
		if (item != null) {
			Network type = account.getNetwork();
			String contact = account.getUsername();
			// States 0, 3 and 4 grey the text and use the grey variant of the network icon, state
			// 1 shows a spinner, and any other state is drawn normally. For an icon named n and
			// user u, the text becomes "`in_grey` u" or "`in` u".
			switch (account.getState()) {
				case 0:
				case 3:
					item.setIcon(new IconRef("edit_acc", 1));
					item.setForeground(0x00808080);
					item.setText(new StringBuffer().append("`i").append(type.getIconName()).append("_grey` ").append(contact).toString());
					break;
				case 1:
					item.setIcon(new IconRef("spinner_s", 7));
					item.setForeground(0x00000000);
					item.setText(new StringBuffer().append("`i").append(type.getIconName()).append("` ").append(contact).toString());
					break;
				case 4:
					item.setIcon(new IconRef("notconnected", 2));
					item.setForeground(0x00808080);
					item.setText(new StringBuffer().append("`i").append(type.getIconName()).append("_grey` ").append(contact).toString());
					break;
				default:
					item.setIcon(new IconRef("edit_acc", 1));
					item.setForeground(0x00000000);
					item.setText(new StringBuffer().append("`i").append(type.getIconName()).append("` ").append(contact).toString());
					break;
			}
		}
	}
	public final void handleEvent(Event event) {
		onEvent(event);
	}
	public final void sessionAdded(Account account) {
		addSession(account);
	}
	public final void sessionRemoved(Account account) {
		removeSession(account);
	}
	/** The account of the focused row, or null. */
	public final boolean hasAccounts() {
		// Counts only per-account rows, so it is false while just the two fixed rows are shown.
		return !sessionMap.isEmpty();
	}
}
