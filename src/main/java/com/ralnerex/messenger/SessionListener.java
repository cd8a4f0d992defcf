package com.ralnerex.messenger;

import unnamed.Account;

/**
 * Told when MessengerApp adds or removes an IM account.
 */
public interface SessionListener {
	void sessionAdded(Account account);

	/**
	 * Receives the removed account; accounts compare by service name and login.
	 */
	void sessionRemoved(Account account);
}
