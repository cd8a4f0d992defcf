package unnamed;

/**
 * Told when an IM account's state changes.
 */
public interface AccountListener {
	/**
	 * Called on every setState, even with an unchanged state, outside the account's lock.
	 */
	void onContact(Account account);
}
